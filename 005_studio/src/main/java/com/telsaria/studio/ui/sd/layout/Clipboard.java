/*
 * Holds one copied payload of byte arrays together with its class; a null content counts as empty.
 */
package com.telsaria.studio.ui.sd.layout;

public class Clipboard {
	
	private byte[][] content;
	private Class<?> type;
	
	public void setContent(byte[][] content, Class<?> type) {
		this.content = content;
		this.type = type;
	}

	public byte[][] getContent() {
		return content;
	}

	public Class<?> getType() {
		return type;
	}
	
	public boolean isEmpty() {
		return content == null;
	}
	
	public void clear() {
		content = null;
		type = null;
	}

}
