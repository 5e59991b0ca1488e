/*
 * Builds an HTML chat transcript by writing fixed templates to a Writer in nested order. writePage
 * emits the page head with its style rules, hands a ThreadWriter to a caller block, then writes
 * the footer. Each ThreadWriter call opens a thread box, hands a MessageWriter to another block,
 * then closes the box, and each MessageWriter call emits one message bubble. Every writer shares
 * the one Writer given to writePage, so the output follows the order of calls. Placeholders such
 * as %MESSAGE_BODY% are filled with escapeHtml output by plain text replacement, which replaces
 * every occurrence and is case-sensitive.
 */
package fennevio.apps.undelete.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.IOException;
import java.io.Writer;

/**
 * Holds no state besides the static templates; the private constructor leaves INSTANCE as the only
 * instance, which the writers pass to the template getters.
 */
public final class ChatTemplates {

    public static final ChatTemplates INSTANCE = new ChatTemplates();

    /**
     * Writes thread boxes to the Writer it wraps and keeps no other state, so threads can be
     * written one after another between the page header and footer.
     */
    public static final class ThreadWriter {
        /**
         * Writes threadHeader with the escaped author and account, runs block with a MessageWriter
         * over the same Writer, then writes threadEnd, which closes the content and thread divs
         * that the header leaves open. For example, author "Ann & Bo" appears as "Ann &amp; Bo". A
         * null argument throws before anything is written.
         */
        public final void writeThread(String author, String authorAccount, Function1<? super MessageWriter, Unit> block) {
            try {
                Intrinsics.checkParameterIsNotNull(author, "author");
                Intrinsics.checkParameterIsNotNull(authorAccount, "authorAccount");
                Intrinsics.checkParameterIsNotNull(block, "block");
                // The author is substituted first and the account second; since escapeHtml keeps
                // '%', an author value holding the text %AUTHOR_KEY% would itself be replaced by
                // the second step.
                writer.write(StringsKt.replace(StringsKt.replace(getThreadHeader(INSTANCE), "%AUTHOR%", escapeHtml(author), false), "%AUTHOR_KEY%", escapeHtml(authorAccount), false));
                // Anything the block writes lands inside the thread-content div, so it should
                // write only message markup.
                block.invoke(new MessageWriter(writer));

                // Not reached if the block throws, in which case the thread divs stay open in the
                // output.
                writer.write(getThreadEnd(INSTANCE));
            } catch (Throwable thrown) {
                // Any failure, including a checked IOException from the Writer or the block,
                // leaves this method unchanged and undeclared.
                throw rethrow(thrown);
            }
        }

        /**
         * Like writeThread but without an author header: writes threadStart, then the block's
         * messages, then threadEnd, which closes both of threadStart's divs.
         */
        public final void writeThreadContent(Function1<? super MessageWriter, Unit> block) {
            try {
                Intrinsics.checkParameterIsNotNull(block, "block");
                writer.write(getThreadStart(INSTANCE));
                block.invoke(new MessageWriter(writer));

                writer.write(getThreadEnd(INSTANCE));
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        /**
         * Shared with every MessageWriter this writer creates; it is never flushed or closed here,
         * so the caller owns both.
         */
        private final Writer writer;

        public ThreadWriter(Writer out) {
            Intrinsics.checkParameterIsNotNull(out, "out");
            writer = out;
        }

        // Rethrows checked exceptions without declaring them
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

    }

    /**
     * Writes single message bubbles: incoming and missed bubbles sit at the start, outgoing ones
     * float right by the page styles. The Numbered methods show a name and a number, the Named
     * ones one label line, and the plain ones only body and date.
     */
    public static final class MessageWriter {
        /**
         * Uses the large-body template with no label line, substituting the date before the body.
         */
        public final void writeIncomingMessage(String body, String date) {
            try {
                Intrinsics.checkParameterIsNotNull(body, "body");
                Intrinsics.checkParameterIsNotNull(date, "date");
                writer.write(StringsKt.replace(StringsKt.replace(getIncomingMessage(INSTANCE), "%MESSAGE_DATE%", escapeHtml(date), false), "%MESSAGE_BODY%", escapeHtml(body), false));
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        /**
         * Works like the incoming form but with the outgoing template, whose inner div carries
         * both the message and message-outgoing classes.
         */
        public final void writeOutgoingMessage(String body, String date) {
            try {
                Intrinsics.checkParameterIsNotNull(body, "body");
                Intrinsics.checkParameterIsNotNull(date, "date");
                writer.write(StringsKt.replace(StringsKt.replace(getOutgoingMessage(INSTANCE), "%MESSAGE_DATE%", escapeHtml(date), false), "%MESSAGE_BODY%", escapeHtml(body), false));
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        /**
         * Unlike the other three arguments, name may be null. With a name, it fills date, number,
         * name and body in that order; without one, it falls back to writeIncomingNamedMessage,
         * which shows the number in the name slot. For example, a null name with number "555"
         * gives a bubble whose bold label reads 555.
         */
        public final void writeIncomingNumberedMessage(String name, String number, String body, String date) {
            try {
                Intrinsics.checkParameterIsNotNull(number, "number");
                Intrinsics.checkParameterIsNotNull(body, "body");
                Intrinsics.checkParameterIsNotNull(date, "date");

                if (name != null) {
                    writer.write(StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(getIncomingNumberedMessage(INSTANCE), "%MESSAGE_DATE%", escapeHtml(date), false), "%MESSAGE_NUMBER%", escapeHtml(number),
                            false), "%MESSAGE_NAME%", escapeHtml(name), false), "%MESSAGE_BODY%", escapeHtml(body), false));
                } else {
                    writeIncomingNamedMessage(number, body, date);
                }
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }


        /**
         * Puts its number argument into %MESSAGE_NAME%, so the single label line shows whatever
         * text is passed here, whether a name or a number. Unlike the Numbered methods, it
         * declares IOException instead of rethrowing it undeclared.
         */
        public final void writeIncomingNamedMessage(String number, String body, String date) throws IOException {
            Intrinsics.checkParameterIsNotNull(number, "number");
            Intrinsics.checkParameterIsNotNull(body, "body");
            Intrinsics.checkParameterIsNotNull(date, "date");
            writer.write(StringsKt.replace(StringsKt.replace(StringsKt.replace(getIncomingNamedMessage(INSTANCE), "%MESSAGE_DATE%", escapeHtml(date), false), "%MESSAGE_NAME%", escapeHtml(number), false), "%MESSAGE_BODY%", escapeHtml(body), false));
        }

        /**
         * Outgoing counterpart of writeIncomingNumberedMessage: a null name falls back to
         * writeOutgoingNamedMessage with the number as the label.
         */
        public final void writeOutgoingNumberedMessage(String name, String number, String body, String date) {
            try {
                Intrinsics.checkParameterIsNotNull(number, "number");
                Intrinsics.checkParameterIsNotNull(body, "body");
                Intrinsics.checkParameterIsNotNull(date, "date");

                if (name != null) {
                    writer.write(StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(getOutgoingNumberedMessage(INSTANCE), "%MESSAGE_DATE%", escapeHtml(date), false), "%MESSAGE_NUMBER%", escapeHtml(number),
                            false), "%MESSAGE_NAME%", escapeHtml(name), false), "%MESSAGE_BODY%", escapeHtml(body), false));
                } else {
                    writeOutgoingNamedMessage(number, body, date);
                }
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        /**
         * Fills the outgoing named template with the date, then the number in the name slot, then
         * the body.
         */
        public final void writeOutgoingNamedMessage(String number, String body, String date) throws IOException {
            Intrinsics.checkParameterIsNotNull(number, "number");
            Intrinsics.checkParameterIsNotNull(body, "body");
            Intrinsics.checkParameterIsNotNull(date, "date");
            writer.write(StringsKt.replace(StringsKt.replace(StringsKt.replace(getOutgoingNamedMessage(INSTANCE), "%MESSAGE_DATE%", escapeHtml(date), false), "%MESSAGE_NAME%", escapeHtml(number), false), "%MESSAGE_BODY%", escapeHtml(body), false));
        }

        /**
         * Missed counterpart with the same null-name fallback, using the missed templates, whose
         * inner div carries the message-missed background.
         */
        public final void writeMissedNumberedMessage(String name, String number, String body, String date) {
            try {
                Intrinsics.checkParameterIsNotNull(number, "number");
                Intrinsics.checkParameterIsNotNull(body, "body");
                Intrinsics.checkParameterIsNotNull(date, "date");

                if (name != null) {
                    writer.write(StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(getMissedNumberedMessage(INSTANCE), "%MESSAGE_DATE%", escapeHtml(date), false), "%MESSAGE_NUMBER%", escapeHtml(number), false), "%MESSAGE_NAME%", escapeHtml(name), false), "%MESSAGE_BODY%", escapeHtml(body), false));
                } else {
                    writeMissedNamedMessage(number, body, date);
                }
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        /**
         * Fills the missed named template with the number as its label; a failure from the Writer
         * propagates as the declared IOException.
         */
        public final void writeMissedNamedMessage(String number, String body, String date) throws IOException {
            Intrinsics.checkParameterIsNotNull(number, "number");
            Intrinsics.checkParameterIsNotNull(body, "body");
            Intrinsics.checkParameterIsNotNull(date, "date");
            writer.write(StringsKt.replace(StringsKt.replace(StringsKt.replace(getMissedNamedMessage(INSTANCE), "%MESSAGE_DATE%", escapeHtml(date), false), "%MESSAGE_NAME%", escapeHtml(number), false), "%MESSAGE_BODY%", escapeHtml(body), false));
        }

        /**
         * The same Writer as the ThreadWriter that created this object, so messages appear in call
         * order inside the open thread.
         */
        private final Writer writer;

        public MessageWriter(Writer out) {
            Intrinsics.checkParameterIsNotNull(out, "out");
            writer = out;
        }

        // Rethrows checked exceptions without declaring them
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

    }

    private ChatTemplates() {
    }

    /**
     * Replaces &, <, >, " and ' with entities so inserted values cannot open tags or end an
     * attribute. Every other character, '%' included, is copied as it is. For example, "a<b & c"
     * (7 chars) becomes "a&lt;b &amp; c" (14 chars). The builder starts at the input length and
     * grows as entities are added. Empty input gives an empty result, and null input throws.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Ends right after <body>. %CHAT_TITLE% is its only placeholder. The CSS classes used by the
     * message and thread templates are defined here, and outgoing bubbles float right with
     * end-aligned text.
     */
    private static String pageHeader = "<!DOCTYPE html>\n" + "<html lang=\"en\">\n" + "<head>\n" + "    <meta charset=\"UTF-8\">\n" + "    <title>%CHAT_TITLE%</title>\n" + "    <style type=\"text/css\">\n"
            + "        .message {\n" + "            font-family: sans-serif;\n" + "            font-weight: lighter;\n" + "            display: inline-block;\n" + "            width: 100%;\n"
            + "            margin-top: 4pt;\n" + "        }\n" + "\n" + "        .message-incoming {\n" + "            background: #a5e1a5;\n"
            + "            text-align: start;\n" + "            max-width: 80%;\n" + "            border-radius: 4pt;\n" + "            padding: 4pt;\n"
            + "        }\n" + "        .message-missed {\n" + "            background: #e69f9c;\n" + "            text-align: start;\n" + "            max-width: 80%;\n"
            + "            border-radius: 4pt;\n" + "            padding: 4pt;\n" + "        }\n" + "        .message-outgoing {\n"
            + "            background: #9dd9e7;\n" + "            text-align: end;\n" + "            max-width: 80%;\n" + "            float: right;\n"
            + "            border-radius: 4pt;\n" + "            padding: 4pt;\n" + "        }\n" + "\n" + "        .message-body {\n"
            + "            word-wrap: normal;\n" + "            font-weight: normal;\n" + "            font-size: medium;\n" + "            padding-top: 4pt;\n"
            + "            padding-bottom: 4pt;\n" + "        }\n" + "        .message-body-small {\n" + "            word-wrap: normal;\n"
            + "            font-weight: normal;\n" + "            font-size: small;\n" + "            padding-top: 4pt;\n" + "            padding-bottom: 4pt;\n"
            + "        }\n" + "        .message-name {\n" + "            word-wrap: normal;\n" + "            font-weight: bold;\n"
            + "            font-size: medium;\n" + "            padding-top: 4pt;\n" + "            padding-bottom: 4pt;\n" + "        }\n" + "\n"
            + "        .message-number {\n" + "            word-wrap: normal;\n" + "            font-weight: normal;\n" + "            font-size: medium;\n"
            + "            padding-top: 4pt;\n" + "            padding-bottom: 4pt;\n" + "        }\n" + "\n" + "        .message-date {\n"
            + "            font-size: small;\n" + "        }\n" + "\n" + "        .message-thread {\n" + "            margin-bottom: 4pt;\n"
            + "            font-family: sans-serif;\n" + "            font-weight: lighter;\n" + "            display: block;\n"
            + "            background: #ebebeb;\n" + "        }\n" + "\n" + "        .message-thread-content {\n" + "            padding-left: 4pt;\n"
            + "            padding-right: 4pt;\n" + "            padding-bottom: 4pt;\n" + "            padding-top: 4pt;\n" + "        }\n" + "\n"
            + "        .message-thread-header {\n" + "            background: #d1d1d1;\n" + "            font-weight: bolder;\n" + "            font-size: larger;\n"
            + "            padding: 4pt;\n" + "        }\n" + "\n" + "        .message-thread-sub-header {\n" + "            margin-top: 2pt;\n"
            + "            font-weight: normal;\n" + "            background: #d1d1d1;\n" + "            font-size: small;\n" + "            padding-left: 4pt;\n"
            + "        }\n" + "         .footer {\n" + "            font-size: small;\n" + "            font-weight: lighter;\n"
            + "            font-family: sans-serif;\n" + "            text-align: center;\n" + "            width: 100%;\n" + "            margin-top: 2em;\n"
            + "        }\n" + "    </style>\n" + "</head>\n" + "<body>\n";
    /**
     * Written last by writePage; it closes the body and html elements that pageHeader opens and
     * adds a centered credit line with a link.
     */
    private static String pageFooter = "<div class=\"footer\">\n" + "    Restored by <a href=\"https://play.google.com/store/apps/details?id=fennevio.apps.undelete\">Undeleter for android</a>.\n"
            + "</div>\n" + "</body>\n" + "</html>\n";
    /**
     * Opens the thread div, writes a closed header block with %AUTHOR% and a sub-header with
     * %AUTHOR_KEY%, then opens the content div, leaving both it and the thread div for threadEnd
     * to close.
     */
    private static String threadHeader = "<div class=\"message-thread\">\n" + "    <div class=\"message-thread-header\">%AUTHOR%\n"
            + "        <div class=\"message-thread-sub-header\">\n" + "            %AUTHOR_KEY%\n" + "        </div>\n" + "    </div>\n"
            + "    <div class=\"message-thread-content\">\n";
    /**
     * Opens the same two divs as threadHeader but with no header, so threadEnd balances it too.
     */
    private static String threadStart = "<div class=\"message-thread\">\n" + "    <div class=\"message-thread-content\">\n";
    /**
     * Closes exactly two divs, matching what threadHeader and threadStart leave open.
     */
    private static String threadEnd = "</div></div>\n";
    private static String blockEnd = "</div>\n";
    /**
     * Each message template is one complete outer div with no trailing newline, so consecutive
     * messages are written back to back.
     */
    private static String incomingMessage = "<div class=\"message\">\n" + "            <div class=\"message-incoming\">\n"
            + "                <div class=\"message-body\">%MESSAGE_BODY%</div>\n" + "                <div class=\"message-date\">%MESSAGE_DATE%</div>\n"
            + "            </div>\n" + "        </div>";
    /**
     * The label goes in message-name, shown bold, and the body uses the smaller font of
     * message-body-small.
     */
    private static String incomingNamedMessage = "<div class=\"message\">\n" + "            <div class=\"message-incoming\">\n"
            + "               <div class=\"message-name\">%MESSAGE_NAME%</div>\n"
            + "                <div class=\"message-body-small\">%MESSAGE_BODY%</div>\n" + "                <div class=\"message-date\">%MESSAGE_DATE%</div>\n"
            + "            </div>\n" + "        </div>";
    private static String incomingNumberedMessage = "<div class=\"message\">\n" + "            <div class=\"message-incoming\">\n"
            + "                <div class=\"message-name\">%MESSAGE_NAME%</div>\n"
            + "                <div class=\"message-number\">%MESSAGE_NUMBER%</div>\n" + "                <div class=\"message-body-small\">%MESSAGE_BODY%</div>\n"
            + "                <div class=\"message-date\">%MESSAGE_DATE%</div>\n" + "            </div>\n" + "        </div>";
    /**
     * Outgoing templates put both message and message-outgoing on the inner div, so it takes the
     * full-width inline-block rules plus the 80% max width and right float.
     */
    private static String outgoingMessage = " <div class=\"message\">\n" + "            <div class=\"message message-outgoing\">\n"
            + "                <div class=\"message-body\">%MESSAGE_BODY%</div>\n" + "                <div class=\"message-date\">%MESSAGE_DATE%</div>\n"
            + "            </div>\n" + "        </div>";
    private static final String incomingMessageTemplate = "<div class=\"message\">\n" + "            <div class=\"message-incoming\">\n"
            + "                <div class=\"message-body\">%MESSAGE_BODY%</div>\n" + "                <div class=\"message-date\">%MESSAGE_DATE%</div>\n"
            + "            </div>\n" + "        </div>";
    private static String outgoingNumberedMessage = " <div class=\"message\">\n" + "            <div class=\"message message-outgoing\">\n"
            + "                <div class=\"message-name\">%MESSAGE_NAME%</div>\n"
            + "                <div class=\"message-number\">%MESSAGE_NUMBER%</div>\n"
            + "                <div class=\"message-body-small\">%MESSAGE_BODY%</div>\n"
            + "                <div class=\"message-date\">%MESSAGE_DATE%</div>\n" + "            </div>\n" + "        </div>";
    private static String outgoingNamedMessage = " <div class=\"message\">\n" + "            <div class=\"message message-outgoing\">\n"
            + "                <div class=\"message-name\">%MESSAGE_NAME%</div>\n"
            + "                <div class=\"message-body-small\">%MESSAGE_BODY%</div>\n"
            + "                <div class=\"message-date\">%MESSAGE_DATE%</div>\n" + "            </div>\n" + "        </div>";
    private static final String outgoingMessageSpaced = " <div class=\"message\">\n" + "            <div class=\"message message-outgoing\">\n"
            + "                <div class=\"message-body\">%MESSAGE_BODY%</div>\n" + "                <div class=\"message-date\">%MESSAGE_DATE%</div>\n"
            + "            </div>\n" + "        </div>";
    private static final String missedMessage = "<div class=\"message\">\n" + "            <div class=\"message-missed\">\n"
            + "                <div class=\"message-body\">%MESSAGE_BODY%</div>\n" + "                <div class=\"message-date\">%MESSAGE_DATE%</div>\n"
            + "            </div>\n" + "        </div>";
    /**
     * Missed templates keep the outgoing layout but use the message-missed class, which is
     * start-aligned and has no float.
     */
    private static String missedNumberedMessage = " <div class=\"message\">\n" + "            <div class=\"message message-missed\">\n"
            + "                <div class=\"message-name\">%MESSAGE_NAME%</div>\n"
            + "                <div class=\"message-number\">%MESSAGE_NUMBER%</div>\n"
            + "                <div class=\"message-body-small\">%MESSAGE_BODY%</div>\n"
            + "                <div class=\"message-date\">%MESSAGE_DATE%</div>\n" + "            </div>\n" + "        </div>";
    private static String missedNamedMessage = " <div class=\"message\">\n" + "            <div class=\"message message-missed\">\n"
            + "                <div class=\"message-name\">%MESSAGE_NAME%</div>\n"
            + "                <div class=\"message-body-small\">%MESSAGE_BODY%</div>\n"
            + "                <div class=\"message-date\">%MESSAGE_DATE%</div>\n" + "            </div>\n" + "        </div>";

    /**
     * Writes the header with the escaped title, runs block with a ThreadWriter over out, then
     * writes the footer. If block throws, the footer is not written and the exception passes
     * through. out is neither flushed nor closed here.
     */
    public final void writePage(Writer out, String title, Function1<? super ThreadWriter, Unit> block) throws IOException {
        Intrinsics.checkParameterIsNotNull(out, "out");
        Intrinsics.checkParameterIsNotNull(title, "title");
        Intrinsics.checkParameterIsNotNull(block, "block");
        // Only the title is escaped; the markup and style rules of pageHeader are written as they
        // are.
        out.write(StringsKt.replace(pageHeader, "%CHAT_TITLE%", escapeHtml(title), false));
        block.invoke(new ThreadWriter(out));
        out.write(pageFooter);
    }

    /**
     * Produces the same sequence as writePage: the header with the escaped title, the caller's
     * threads, then the footer.
     */
    public final void writeChatPage(Writer out, String title, Function1<? super ThreadWriter, Unit> block)
            throws IOException {
        Intrinsics.checkParameterIsNotNull(out, "out");
        Intrinsics.checkParameterIsNotNull(title, "title");
        Intrinsics.checkParameterIsNotNull(block, "block");
        out.write(StringsKt.replace(pageHeader, "%CHAT_TITLE%", escapeHtml(title), false));
        block.invoke(new ThreadWriter(out));
        out.write(pageFooter);
    }

    /**
     * The writers call these static accessors with INSTANCE; each returns its template as stored,
     * with its placeholders still in place.
     */
    public static final String getIncomingMessage(ChatTemplates $this) {
        return incomingMessage;
    }

    public static final String getOutgoingMessage(ChatTemplates $this) {
        return outgoingMessage;
    }

    public static final String getIncomingNumberedMessage(ChatTemplates $this) {
        return incomingNumberedMessage;
    }

    public static final String getIncomingNamedMessage(ChatTemplates $this) {
        return incomingNamedMessage;
    }

    public static final String getOutgoingNumberedMessage(ChatTemplates $this) {
        return outgoingNumberedMessage;
    }

    public static final String getOutgoingNamedMessage(ChatTemplates $this) {
        return outgoingNamedMessage;
    }

    public static final String getMissedNumberedMessage(ChatTemplates $this) {
        return missedNumberedMessage;
    }

    public static final String getMissedNamedMessage(ChatTemplates $this) {
        return missedNamedMessage;
    }

    public static final String getThreadHeader(ChatTemplates $this) {
        return threadHeader;
    }

    public static final String getThreadEnd(ChatTemplates $this) {
        return threadEnd;
    }

    public static final String getThreadStart(ChatTemplates $this) {
        return threadStart;
    }

    public static final String getBlockEnd(ChatTemplates $this) {
        return blockEnd;
    }
}
