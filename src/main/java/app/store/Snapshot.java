package app.store;

import java.io.Serializable;

import app.net.HtmlEditor;

/**
 * One stored version of a tracker's page: the filtered text at a time, with the marks (links) in
 * it. The version store gives it its id.
 */
public class Snapshot implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long time;
	private final String text;
	private int id = -1;
	private int jobId = -1;
	private String url;
	private int logId = -1;
	private HtmlEditor json;
	/** Bit 0 of the stored flags: kept when old versions are purged. */
	private boolean deleted;
	private String title;
	private String comparisonData;
	private long hash;

	public Snapshot(long time, String text) {
		this.time = time;
		this.text = text;
	}

	public long getTime() {
		return time;
	}

	public String getText() {
		return text;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getJobId() {
		return jobId;
	}

	public void setJobId(int jobId) {
		this.jobId = jobId;
	}

	/** The address the page was read from; null when it is the tracker's own. */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** The check-log batch of the check that read it; -1 for none. */
	public int getLogId() {
		return logId;
	}

	public void setLogId(int logId) {
		this.logId = logId;
	}

	public HtmlEditor getJson() {
		return json;
	}

	public void setJson(HtmlEditor json) {
		this.json = json;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getComparisonData() {
		return comparisonData;
	}

	public void setComparisonData(String comparisonData) {
		this.comparisonData = comparisonData;
	}

	public long getHash() {
		return hash;
	}

	public void setHash(long hash) {
		this.hash = hash;
	}
}
