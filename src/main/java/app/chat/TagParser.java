/*
 * Finds brace-delimited tokens in text that appear in tags and pairs each with the image id at the
 * same index of imageIds.
 */
package app.chat;

import java.util.Vector;

public class TagParser {
	public int[] imageIds = null;
	public String[] tags = null;

	/**
	 * Both arrays must be set before calling. For "{a{b}" the innermost "{" before "}" is used, so
	 * the token is "{b}", and Tag.start records its index 2. Tokens not found in tags are skipped.
	 */
	public Vector<Tag> findTags(String text) {
		int start = text.indexOf("{");
		int end = 0;
		if(start >= 0) {
			end = text.indexOf("}", start);
		}

		Vector<Tag> result = new Vector<>();

		while(start >= 0 && end > start) {
			// use the innermost opening brace before the closing one
			int innerStart = text.lastIndexOf("{", end);
			if(innerStart > start) {
				start = innerStart;
			}

			String token = text.substring(start, end + 1);
			int index = 0;

			while(true) {
				if(index >= this.tags.length) {
					index = -1;
					break;
				}

				if(this.tags[index].equals(token)) {
					break;
				}

				++index;
			}

			if(index >= 0) {
				Tag tag = new Tag();
				tag.text = token;
				tag.imageRes = this.imageIds[index];
				tag.start = start;
				result.add(tag);
			}

			start = text.indexOf("{", end);
			if(start >= 0) {
				end = text.indexOf("}", start);
			}
		}

		return result;
	}

	public class Tag {
		public String text = "";
		public int start = 0;
		public int imageRes = 0;
	}
}
