/*
 * Picks, from a list of candidate forms, the one most like a target form. choose runs score on
 * each candidate and keeps the highest result. score rejects a form with -1 when its
 * password-field presence or main domain differs from the target's. Otherwise it adds points for
 * the action URL, the HTTP method and the share of candidate field names that ratioMatching finds
 * in the target, then divides by 10.
 */
package app.match;

import app.html.HtmlForm;
import app.util.TextUtils2;
import jodd.util.StringUtil;

import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BestUrlMatch
{
	public HtmlForm target;
	public HtmlForm best;
	/**
	 * Starts at 0, so with several candidates a form needs a positive score to be chosen, and best
	 * stays null if none has one.
	 */
	public double bestScore;


	public BestUrlMatch(HtmlForm target)
	{
		this.target = target;
	}

	public void choose(List<HtmlForm> list)
	{
		if(list.size()<=0)
			return;
		// A single candidate is taken whatever its score, even -1. With more, only a strictly
		// higher score replaces best, so ties keep the earlier form, and values from an earlier
		// call carry over.
		if(list.size()==1)
		{
			best=list.get(0);
			bestScore=score(best);
		}
		else
		{
			for(HtmlForm a: list)
			{
				double newscore = score(a);
				if(newscore<=bestScore)
					continue;
				best = a;
				bestScore = newscore;
			}
		}
	}

	public HtmlForm getBest()
	{
		return this.best;
	}

	public double getScore()
	{
		return this.bestScore;
	}

	public final double ratioMatching(
			List<HtmlForm.FormField> list)
	{
		final Set<String> matching = new HashSet<String>();
		final Set<String> notMatching = new HashSet<String>();
		// Each candidate field name counts once, as matched or, for non-buttons, unmatched.
		// Example: user and pass found, extra not, an unmatched button skipped gives 2/3; no
		// countable names gives 1.
		for(HtmlForm.FormField target : list)
		{
			List<HtmlForm.FormField> matches = this.target.getFieldsNamed(target.getName());
			if(target.isButtonType())
			{
				//unmatched buttons are not counted at all
				if(matches.isEmpty())
					continue;
			}
			else if(matches.isEmpty())
			{
				notMatching.add(target.getName());
				continue;
			}
			matching.add(target.getName());
		}
		System.out.println("matching: "+ StringUtil.join(matching,", ")+" // not matching: "+StringUtil.join(notMatching,", "));
		int count=matching.size()+notMatching.size();
		return (count==0)?1:((double)matching.size()/count);
	}

	public double score(HtmlForm url1)
	{
		String mainDomain = TextUtils2.getMainDomain(this.target.getAction());
		String url1main = TextUtils2.getMainDomain(url1.getAction());
		if(url1.hasPasswordField()!=this.target.hasPasswordField())
			return -1;
		if(!TextUtils2.equalsIgnoreCase2(mainDomain, url1main))
		{
			System.out.println("form does not match domain -> ignore");
			//target domain does not match -> ignore form
			return -1;
		}
		double actionRatingUrl = 0;
		try
		{
			URL targetAction = new URL(this.target.getAction());
			URL url1Action = new URL(url1.getAction());
			// Up to 4 points, and only when host and protocol agree: path 2, file (path plus
			// query) 1, query 1.
			if(!TextUtils2.equalsIgnoreCase2(targetAction.getHost(), url1Action.getHost())
					|| !TextUtils2.equalsIgnoreCase2(targetAction.getProtocol(),url1Action.getProtocol()))
			{
				actionRatingUrl=0;
			}
			else
			{
				//URL +=2
				actionRatingUrl = TextUtils2.equalsNullSafe(targetAction.getPath(),url1Action.getPath())?2:0;
				actionRatingUrl += TextUtils2.equalsNullSafe(targetAction.getFile(),url1Action.getFile())?1:0;
				actionRatingUrl += TextUtils2.equalsNullSafe(targetAction.getQuery(),url1Action.getQuery())?1:0;
			}
		}
		catch(Exception e)
		{
			//unparsable actions: compare the raw strings
			if(TextUtils2.equalsNullSafe(this.target.getAction(),url1.getAction()))
				actionRatingUrl=4;
		}
		double actionRatingHttpMethod = (!TextUtils2.equalsIgnoreCase2(this.target.getMethod(), url1.getMethod()))?0:2;
		double compareRatingFields = ratioMatching(url1.getFields());
		compareRatingFields*=4;
		System.out.printf("form rating: %.2f, %.2f, %.2f (%s Vs. %s) %n",actionRatingUrl,actionRatingHttpMethod,compareRatingFields, this.target.getAction(), url1.getAction());
		// At most 4+2+4 = 10, so the result lies in 0..1; e.g. same path but another query (2),
		// same method (2) and 3 of 4 fields (3) give 0.7.
		return ((actionRatingUrl+actionRatingHttpMethod+compareRatingFields)/10);
	}
}
