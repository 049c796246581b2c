/* Stand-in for the analysis host: a file item with the Git details the collectors set. */
package com.syvevan.dis.analysis.common.dom.data;

import com.syvevan.dis.analysis.common.dom.Content;
import com.syvevan.dis.analysis.common.dom.Item;

import java.text.SimpleDateFormat;
import java.util.Date;

public class File extends Item {
	private static final String TIMESTAMP = "yyyyMMddHHmmss";
	private Content content;

	public File(String name) {
		super(name);
	}

	public String getFileName() {
		return (String) getProperties().get("fileName");
	}

	public void setFileName(String fileName) {
		set("fileName", fileName);
	}

	public void setOwner(String owner) {
		set("owner", owner);
	}

	public void setCreated(String created) {
		set("created", created);
	}

	public void setCreated(Date created) {
		setCreated(new SimpleDateFormat(TIMESTAMP).format(created));
	}

	public void setModifier(String modifier) {
		set("modifier", modifier);
	}

	public void setModified(String modified) {
		set("modified", modified);
	}

	public void setModified(Date modified) {
		setModified(new SimpleDateFormat(TIMESTAMP).format(modified));
	}

	public void setFileSize(Long fileSize) {
		set("fileSize", fileSize);
	}

	public void setExtension(String extension) {
		set("extension", extension);
	}

	public void setMimeType(String mimeType) {
		set("mimeType", mimeType);
	}

	public void setCollectedAt(Date collectedAt) {
		set("collectedAt", collectedAt);
	}

	public void setContentText(String contentText) {
		set("contentText", contentText);
	}

	public void setContent(Content content) {
		this.content = content;
	}
}
