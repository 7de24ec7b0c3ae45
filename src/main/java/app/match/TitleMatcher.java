/*
 * Picks, from candidate links, the one most like a target link. choose keeps the highest
 * similarity, which adds a title part worth up to 0.5 to a URL part worth up to 0.5. URLs are
 * resolved against name before they are compared.
 */
package app.match;

import java.util.List;

import app.html.Link;
import app.util.StringUtils;
import app.util.TextUtils2;

public class TitleMatcher
{
	public final Link target;
	public final String name;
	public Link best;
	public double bestScore;

	public TitleMatcher(String name,Link siteEntry)
	{
		this.name = name;
		this.target = siteEntry;
	}

	public void choose(List<Link> links)
	{
		if(links.size()<=0)
			return;
		// A single link is taken whatever its score; otherwise only scores above bestScore, which
		// starts at 0, replace best.
		if(links.size()==1)
		{
			this.best=links.get(0);
			this.bestScore = similarity(this.best);
		}
		else
		{
			for(Link a: links)
			{
				double newScore = similarity(a);
				if(newScore<=this.bestScore)
					continue;
				this.best = a;
				this.bestScore = newScore;
			}
		}
	}

	public Link getBest()
	{
		return this.best;
	}

	public double getScore()
	{
		return this.bestScore;
	}

	public double similarity(Link entry)
	{
		double titleRating;
		String thisTitle = this.target.getText();
		String otherTitle = entry.getText();
		if(TextUtils2.equalsIgnoreWhitespace(thisTitle,otherTitle))
		{
			titleRating = 0.5;
		}
		else
		{
			// Titles that differ score at most 0.25: with a distance of 1 and a longer length of
			// 4, this gives 0.25*(1-1/4) = 0.1875.
			double titleLevenshtein = 1 - (double) TextUtils2.levenshteinDistance(thisTitle,otherTitle) / (double)TextUtils2.maxLength(thisTitle,otherTitle);
			titleRating = titleLevenshtein*0.25;
		}
		double text=textSimilarity(this.target.getUrl(),entry.getUrl());
		return titleRating+text;
	}

	public final double textSimilarity(String textA,String textB)
	{
		if(StringUtils.equalsIgnoreCaseSafe(textA, textB))
			return 0.5;
		// When one side is null, the result is 0.5 if the other side is blank and 0 otherwise.
		if(textA==null)
			return textB.trim().length()!=0?0:0.5;
		if(textB==null)
			return textA.trim().length()!=0?0:0.5;
		if(textA.trim().length()==0 && textB.trim().length()==0)
			return 0.5;
		String absTextA = TextUtils2.resolveUrl(this.name,textA);//make absolute
		String absTextB = TextUtils2.resolveUrl(this.name,textB);
		// Different main domains score 0; otherwise the result is 0.5 scaled by the Levenshtein
		// closeness of the two absolute URLs.
		if(!TextUtils2.equalsIgnoreCase2(TextUtils2.getMainDomain(absTextA),TextUtils2.getMainDomain(absTextB)))
			return 0;
		double levelenshteinAbsDistance = 1 - (double) TextUtils2.levenshteinDistance(absTextA,absTextB) / (double)TextUtils2.maxLength(absTextA,absTextB);
		return levelenshteinAbsDistance * 0.5;
	}
}
