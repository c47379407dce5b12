/*
 * Supplies list formatting to Html.fromHtml. The framework calls handleTag for each opening and
 * closing tag it does not handle itself. The handler keeps a stack of open lists, so each nested
 * list keeps its own counter, and writes bullets and numbers straight into the Editable being
 * built. newLine makes sure each block starts on a fresh line without ever doubling a line break.
 */
package com.belberen.app.helper;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

//-----------------------------------------------------------------------------
// Lists for Html.fromHtml, which leaves them out
//-----------------------------------------------------------------------------
public class MyTagHandler implements Html.TagHandler {

    /**
     * One entry per open list: 0 for ul, otherwise the number of the next item of an ol.
     */
    private final Deque<Integer> lists = new ArrayDeque<Integer>();

    /**
     * ul and ol start and end on a line of their own; each li starts a line with "• " in a ul and
     * "1. ", "2. "... in an ol. Newer platforms handle ul and li themselves and hand over only ol.
     * Other tags are left as they are.
     */
    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            if (opening) {
                // An ol nested in a ul pushes its own counter starting at 1; when the inner list
                // closes and is popped, the outer list's state is on top again.
                lists.push(tag.equalsIgnoreCase("ol") ? 1 : 0);
            } else if (!lists.isEmpty()) {
                lists.pop();
            }
            newLine(output);
        } else if (tag.equalsIgnoreCase("li")) {
            // Also runs on the closing li, so the text after an item starts on a new line.
            newLine(output);
            if (opening) {
                // An li outside any list gets a bullet.
                int next = lists.isEmpty() ? 0 : lists.peek();
                if (next == 0) {
                    output.append("• ");
                } else {
                    output.append(next + ". ");
                    // An Integer in the deque cannot be changed in place, so the top is replaced:
                    // with 1 on top, this writes "1. " and leaves 2 for the next li.
                    lists.pop();
                    lists.push(next + 1);
                }
            }
        }
    }

    private void newLine(Editable output) {
        // Empty output gets no leading break, and a break already at the end is not doubled.
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n')
            output.append("\n");
    }
}
