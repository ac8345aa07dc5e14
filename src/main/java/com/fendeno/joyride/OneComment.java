/*
 * Pairs a comment's text with a public boolean left flag.
 */
package com.fendeno.joyride;

public class OneComment {
	public boolean left;
	public String comment;
	public OneComment(boolean left,String comment) {
		this.left = left;
		this.comment = comment;
	}
}
