/*
 * Loosens a parsed CSS selector chain step by step. The constructor parses the selector and keeps
 * two lists: elements, which the steps edit, and originalElements, used to restart. Each advance
 * call runs steps until one changes elements and returns true, or returns false once all steps are
 * spent. toCssString writes the current chain back as text. The steps drop body, colgroup and html
 * parts, strip pseudo conditions and shorten the chain, then repeat on a restored chain whose last
 * class-bearing part has lost its class conditions.
 */
package app.match;

import jodd.csselly.CSSelly;
import jodd.csselly.CssSelector;
import jodd.csselly.Selector;
import jodd.csselly.selector.AttributeSelector;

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
	public List<CssSelector> elements;
	public List<CssSelector> originalElements;
	/**
	 * Next step for advance, 0 to 9; 10 means all steps are spent.
	 */
	public int step=0;
	/**
	 * Must stay sorted, because removeIgnoredTags looks tags up with Arrays.binarySearch.
	 */
	public static String[] ignoredTags= new String[] {"body","colgroup","html"};

	public SelectorFilter(String selector)
	{
		CSSelly p;
		try
		{
			p = new CSSelly(HtmlDocument.unescapeSelector(selector));
		}
		catch(RuntimeException e)
		{
			Logger2.logError(89226283897092L,
				"css-selly", new RuntimeException("selector: "+selector,e));
			throw new RuntimeException("selector: "+selector,e);
		}
		List<CssSelector> result = p.parse();
		// A null parse result becomes an empty list; each field gets its own ArrayList, so the
		// steps can edit elements while originalElements stays intact for step 5.
		this.elements = result==null? Collections.emptyList() : result;
		this.elements=new ArrayList<CssSelector>(elements);
		this.originalElements=new ArrayList<CssSelector>(elements);
	}

	public String toCssString()
	{
		StringBuilder css = new StringBuilder(30);
		for(Iterator<CssSelector> iter = this.elements.iterator();iter.hasNext();)
		{
			CssSelector simpleSel = iter.next();
			String simpleCss = new app.html.SelectorWriter(simpleSel).toString();
			css.append(simpleCss);
			// A separating space is added only after text ending in a letter or digit; text with
			// any other ending is joined to the next part directly.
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

	public final boolean hasAttribute(CssSelector simpleElement)
	{
		for(int i=0;i<simpleElement.selectorsCount();i++)
		{
			Selector p = simpleElement.getSelector(i);

			switch(p.getType())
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
	 * Steps 1 and 6 strip pseudos from the rightmost part that has them, 2 and 7 from all parts, 3
	 * and 8 keep the first and last part, and 4 and 9 keep only the last.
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
					// Restores the full parsed chain, which steps 0 to 4 may have shortened; the
					// result of removeIgnoredTags is ignored here.
					this.elements= new ArrayList<CssSelector>(this.originalElements);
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
			// The step moves on even after a change, so the next call resumes with the following
			// step; when step 5 finds no class, 9+1 gives 10 and the next pass returns false.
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
		// Keeps a view of the last part only, e.g. [a, b, c] becomes [c].
		this.elements = this.elements.subList(this.elements.size()-1, this.elements.size());
		return true;
	}

	public final CssSelector keepIdAttributes(CssSelector simpleElement)
	{
		// id and class conditions arrive as attribute selectors. The copy keeps ids and other
		// attributes but drops class conditions and all non-attribute selectors, and the method
		// returns null when no class was found.
		CssSelector newSelector = new CssSelector(simpleElement.getElement());
		newSelector.setCombinator(simpleElement.getCombinator());
		boolean classFound = false;
		for(int i=0;i<simpleElement.selectorsCount();i++)
		{
			Selector p = simpleElement.getSelector(i);

			switch(p.getType())
			{
				case ATTRIBUTE:
				{
					AttributeSelector att = (AttributeSelector) p;
					if("id".equals(att.getName()))
					{
						newSelector.addIdSelector(att.getValue());
					}
					else if("class".equals(att.getName()))
					{
						classFound = true;
					}
					else
					{
						newSelector.addAttributeSelector(attributeText(att));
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
	public boolean trimToLastTwo()
	{
		//keep only the first and the last selector
		if(elements.size()<3)
			return false;
		Iterator<CssSelector> iter = elements.iterator();
		iter.next();//skip first element
		// E.g. [a, b, c, d]: a is skipped, then b and c are removed, leaving [a, d].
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
		// Walks from the last part backwards, so with singleRemove only the rightmost part that
		// has a class is replaced.
		for(int i=this.elements.size()-1;i>=0;i--)
		{
			CssSelector simpleElement = this.elements.get(i);
			CssSelector newElement = keepIdAttributes(simpleElement);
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
		for(Iterator<CssSelector> iter = this.elements.iterator();iter.hasNext();)
		{
			CssSelector simpleElement = iter.next();
			String tag = simpleElement.getElement();
			if(tag==null)
				continue;
			tag= tag.toLowerCase(Locale.US);
			// Only body, colgroup or html parts without any attribute condition (id and class
			// included) are removed; parts with no tag name are kept.
			if(Arrays.binarySearch(ignoredTags, tag)<0)
			{
				continue;
			}
			if(!hasAttribute(simpleElement))
			{
				iter.remove();
				removed = true;
			}
		}
		return removed;
	}

	public boolean applyPseudoFilter(boolean singleRemove)
	{
		if(this.elements.isEmpty())
			return false;
		boolean removed = false;
		for(int i=this.elements.size()-1;i>=0;i--)
		{
			CssSelector simpleElement = this.elements.get(i);
			CssSelector newElement = keepAttributesWithPseudo(simpleElement);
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
	public final CssSelector keepAttributesWithPseudo(
			CssSelector simpleElement)
	{
		// Copies id, class and other attribute conditions and drops pseudo-classes and
		// pseudo-functions; returns null when there were none, so the caller leaves that part
		// unchanged.
		CssSelector newSelector = new CssSelector(simpleElement.getElement());
		newSelector.setCombinator(simpleElement.getCombinator());
		boolean found = false;
		for(int i=0;i<simpleElement.selectorsCount();i++)
		{
			Selector p = simpleElement.getSelector(i);

			switch(p.getType())
			{
				case ATTRIBUTE:
				{
					AttributeSelector att = (AttributeSelector) p;
					if("id".equals(att.getName()))
					{
						newSelector.addIdSelector(att.getValue());
					}
					else if("class".equals(att.getName()))
					{
						newSelector.addClassSelector(att.getValue());
					}
					else
					{
						newSelector.addAttributeSelector(attributeText(att));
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
		return found?newSelector:null;
	}

	/**
	 * The whole attribute condition, e.g. title="t", as addAttributeSelector reads it.
	 */
	public static String attributeText(AttributeSelector att)
	{
		if(att.getValue()==null)
			return att.getName();
		// A quote char of 0 is replaced by a double quote.
		char qc = att.getQuoteChar()==0 ? '"' : att.getQuoteChar();
		return att.getName()+att.getMatch().getSign()+qc+att.getValue()+qc;
	}
}
