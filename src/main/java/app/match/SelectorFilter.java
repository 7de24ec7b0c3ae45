package app.match;

import d5.e_2;
import d5.f_2;

import app.html.HtmlDocument;
import app.util.Logger2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SelectorFilter
{
	public List<e_2> elements;
	public List<e_2> originalElements;
	public int step=0;
	/**
	 * Must stay sorted in ascending order, because removeIgnoredTags looks tags up with
	 * Arrays.binarySearch.
	 */
	public static String[] ignoredTags= new String[] {"body","colgroup","html"};

	/**
	 * Parse failures are logged with the selector text and then rethrown, so the caller still sees
	 * the error.
	 */
	public SelectorFilter(String selector)
	{
		d5.a_2 p;
		try
		{
			p = new d5.a_2(HtmlDocument.unescapeSelector(selector));
		}
		catch(RuntimeException e)
		{
			Logger2.logError(89226283897092L,
				"css-selly", new RuntimeException("selector: "+selector,e));
			throw new RuntimeException("selector: "+selector,e);
		}
		List<e_2> result = p.a();
		this.elements = result==null? Collections.emptyList() : result;
		// Both lists are separate ArrayList copies, so later steps can remove and replace entries
		// without touching the parser's list; originalElements stays as parsed so step 5 can
		// restart from it.
		this.elements=new ArrayList<e_2>(elements);
		this.originalElements=new ArrayList<e_2>(elements);
	}

	public String toCssString()
	{
		StringBuilder css = new StringBuilder(30);
		for(Iterator<e_2> iter = this.elements.iterator();iter.hasNext();)
		{
			e_2 simpleSel = iter.next();
			String simpleCss = new app.html.SelectorWriter(simpleSel).toString();
			css.append(simpleCss);
			// A space goes between parts only when one ends in a letter or digit; e.g. "div" then
			// "a" becomes "div a".
			if(simpleCss.length()>0 && iter.hasNext() && Character.isLetterOrDigit(simpleCss.charAt(simpleCss.length()-1)))
			{
				css.append(" ");
			}
		}
		return css.toString();
	}

	public int getStep()
	{
		return step;
	}

	/**
	 * True if any of the element's parts is an attribute condition.
	 */
	public final boolean hasAttribute(e_2 simpleElement)
	{
		for(int i=0;i<simpleElement.n();i++)
		{
			f_2 p = simpleElement.l(i);

			switch(p.a())
			{
				case ATTRIBUTE:
					return true;
				default:
					break;
			}
		}
		return false;
	}

	/**
	 * Runs the reduction steps in order. A step that changes nothing is skipped in the same call,
	 * and it returns true after the first step that changes something. Steps 0-4 work on the
	 * parsed list. Step 5 restarts from the original list with class conditions stripped, and
	 * steps 6-9 repeat 1-4 on that. Once step passes 9, it always returns false.
	 */
	public boolean advance()
	{
		for(;;)
		{
			boolean changed = false;
			switch(step)
			{
				case 0:
					changed = removeIgnoredTags();
					break;
				case 1:
				case 6:
					changed = applyPseudoFilter(true);
					break;
				case 2:
				case 7:
					changed = applyPseudoFilter(false);
					break;
				case 3:
				case 8:
					changed = trimToLastTwo();
					break;
				case 4:
				case 9:
					changed = keepLast();
					break;
				case 5:
					// Undoes every earlier reduction before the class-stripping pass.
					this.elements= new ArrayList<e_2>(this.originalElements);
					removeIgnoredTags();
					changed = applyIdFilter(true);
					if(!changed)
					{
						//no classes -> skip all remaining steps
						step=9;
					}
					break;
				default:
					return false;
			}
			// This runs after the jump to 9 as well, so the next pass hits default and the
			// sequence ends.
			step++;
			if(changed)
			{
				return true;
			}
		}
	}

	public boolean keepLast()
	{
		if(this.elements.size()<2)
			return false;
		// Keeps only the last element; e.g. [a, b, c] becomes [c].
		this.elements = this.elements.subList(this.elements.size()-1, this.elements.size());
		return true;
	}

	/**
	 * Returns a copy without its class conditions, or null if the element has none, so a null
	 * means nothing changed.
	 */
	public final e_2 keepIdAttributes(e_2 simpleElement)
	{
		e_2 newSelector = new e_2(simpleElement.i());
		newSelector.o(simpleElement.h());
		boolean classFound = false;
		for(int i=0;i<simpleElement.n();i++)
		{
			f_2 p = simpleElement.l(i);

			switch(p.a())
			{
				case ATTRIBUTE:
				{
					e5.a_2 att = (e5.a_2) p;
					if("id".equals(att.e()))
					{
						newSelector.e(att.g());
					}
					else if("class".equals(att.e()))
					{
						classFound = true;
					}
					else
					{
						newSelector.c(att.g());
					}
					break;
				}
				default:
					break;
			}
		}
		if(!classFound)
			return null;
		return (newSelector);
	}
	/**
	 * Drops every middle element; e.g. [a, b, c, d] becomes [a, d].
	 */
	public boolean trimToLastTwo()
	{
		//keep only the first and the last selector
		if(elements.size()<3)
			return false;
		Iterator<e_2> iter = elements.iterator();
		iter.next();//skip first element
		int count = elements.size()-2;
		for(int i=0;i<count;i++)
		{
			iter.next();
			iter.remove();
		}
		return true;
	}

	public boolean applyIdFilter(boolean singleRemove)
	{
		if(this.elements.isEmpty())
			return false;
		boolean removed = false;
		// Walks from the last element backwards, so with singleRemove only the rightmost element
		// that has a class is changed per call.
		for(int i=this.elements.size()-1;i>=0;i--)
		{
			e_2 simpleElement = this.elements.get(i);
			e_2 newElement = keepIdAttributes(simpleElement);
			if(newElement!=null)
			{
				removed = true;
				this.elements.set(i,newElement);
				if(singleRemove)
					return removed;
			}
		}
		return removed;
	}

	public boolean removeIgnoredTags()
	{
		if(this.elements.isEmpty())
			return false;
		boolean removed = false;
		for(Iterator<e_2> iter = this.elements.iterator();iter.hasNext();)
		{
			e_2 simpleElement = iter.next();
			String tag = simpleElement.i();
			if(tag==null)
				continue;
			tag= tag.toLowerCase(Locale.US);
			if(Arrays.binarySearch(ignoredTags, tag)<0)
			{
				continue;
			}
			// An ignored tag that still carries an attribute condition is kept.
			if(!hasAttribute(simpleElement))
			{
				iter.remove();
				removed = true;
			}
		}
		return removed;
	}

	/**
	 * Strips pseudo-classes and pseudo-functions, rightmost element first; with singleRemove, only
	 * one element per call.
	 */
	public boolean applyPseudoFilter(boolean singleRemove)
	{
		if(this.elements.isEmpty())
			return false;
		boolean removed = false;
		for(int i=this.elements.size()-1;i>=0;i--)
		{
			e_2 simpleElement = this.elements.get(i);
			e_2 newElement = keepAttributesWithPseudo(simpleElement);
			if(newElement!=null)
			{
				removed = true;
				this.elements.set(i,newElement);
				if(singleRemove)
					return removed;
			}
		}
		return removed;
	}
	public final e_2 keepAttributesWithPseudo(
			e_2 simpleElement)
	{
		e_2 newSelector = new e_2(simpleElement.i());
		newSelector.o(simpleElement.h());
		boolean found = false;
		for(int i=0;i<simpleElement.n();i++)
		{
			f_2 p = simpleElement.l(i);

			switch(p.a())
			{
				case ATTRIBUTE:
				{
					e5.a_2 att = (e5.a_2) p;
					if("id".equals(att.e()))
					{
						newSelector.e(att.g());
					}
					else if("class".equals(att.e()))
					{
						newSelector.d(att.g());
					}
					else
					{
						newSelector.c(att.g());
					}
					break;
				}
				case PSEUDO_CLASS:
				case PSEUDO_FUNCTION:
					found = true;
					break;
				default:
					break;
			}
		}
		// Null means the element had no pseudo parts, so the caller leaves it unchanged.
		return found?newSelector:null;
	}
}
