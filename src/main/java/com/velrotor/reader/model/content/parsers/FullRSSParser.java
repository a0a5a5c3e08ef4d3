/*
 * Parses an RSS-style XML stream into FullRSS items and sorts them by their published value in
 * descending order. The constructor installs an inner SAX handler, runs the shared parseStream and
 * then sorts, so parsing is finished when construction returns and getItems only hands back the
 * handler's list. The handler keeps one in-flag and one text buffer per known element, and it
 * appends text while a flag is set. Each time an item element closes, it turns the buffers into a
 * FullRSS.
 */
package com.velrotor.reader.model.content.parsers;

import android.text.Html;

import com.velrotor.reader.model.content.FullRSS;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class FullRSSParser extends AbstractParser {

    /**
     * Written by the handler whenever a type element closes, so the last one parsed decides its
     * value.
     */
    private boolean limited = false;

    public FullRSSParser(final InputStream pInputStream) throws UnsupportedEncodingException {
        handler = new FullRSSHandler();
        // A null stream yields an empty list, since parseStream then returns without sending
        // events.
        parseStream(pInputStream);
        ((FullRSSHandler) handler).sortItems();
    }

    public List<FullRSS> getItems() {
        return ((FullRSSHandler) handler).getItems();
    }

    private class FullRSSHandler extends DefaultHandler {

        private List<FullRSS> items;
        private StringBuilder guid;
        private StringBuilder title;
        private StringBuilder category;
        private StringBuilder source;
        private StringBuilder url;
        private StringBuilder published;
        private StringBuilder type;
        private StringBuilder description;
        private StringBuilder image;

        private boolean inGuid;
        private boolean inTitle;
        private boolean inCategory;
        private boolean inSource;
        private boolean inUrl;
        private boolean inPublished;
        private boolean inType;
        private boolean inDescription;
        private boolean inImage;

        public FullRSSHandler() {
            items = new ArrayList<>();
            guid = new StringBuilder();
            title = new StringBuilder();
            category = new StringBuilder();
            source = new StringBuilder();
            url = new StringBuilder();
            published = new StringBuilder();
            type = new StringBuilder();
            description = new StringBuilder();
            image = new StringBuilder();

            inGuid = false;
            inTitle = false;
            inCategory = false;
            inSource = false;
            inUrl = false;
            inPublished = false;
            inType = false;
            inDescription = false;
            inImage = false;
        }

        public List<FullRSS> getItems() {
            return items;
        }

        public void sortItems() {
            Collections.sort(items, new PublishedComparator());
        }

        @Override
        public final void characters(final char[] pBuffer, final int pStart, final int pLength) {
            // SAX may split one element's text across several calls, so text is appended; when
            // several flags are set, only the first in this chain receives it.
            if (inGuid) {
                guid.append(pBuffer, pStart, pLength);
            } else if (inTitle) {
                title.append(pBuffer, pStart, pLength);
            } else if (inCategory) {
                category.append(pBuffer, pStart, pLength);
            } else if (inSource) {
                source.append(pBuffer, pStart, pLength);
            } else if (inUrl) {
                url.append(pBuffer, pStart, pLength);
            } else if (inPublished) {
                published.append(pBuffer, pStart, pLength);
            } else if (inType) {
                type.append(pBuffer, pStart, pLength);
            } else if (inDescription) {
                description.append(pBuffer, pStart, pLength);
            } else if (inImage) {
                image.append(pBuffer, pStart, pLength);
            }
        }

        @Override
        public final void endElement(final String pNamespaceURI, final String pLocalName, final String pQualifiedName) {
            if ("item".equals(pLocalName)) {
                // The title is run through Html.fromHtml to turn markup and entities into plain
                // text; the type text is not part of the item.
                final FullRSS item = new FullRSS(guid.toString(), Html.fromHtml(title.toString()).toString(), category.toString(), source.toString(), url.toString(), published.toString(), description.toString(), image.toString());
                items.add(item);
                // Fresh builders start the next item; flags are not touched here, and the type
                // buffer is reset separately when type closes.
                guid = new StringBuilder();
                title = new StringBuilder();
                category = new StringBuilder();
                source = new StringBuilder();
                url = new StringBuilder();
                published = new StringBuilder();
                description = new StringBuilder();
                image = new StringBuilder();
            } else if ("guid".equals(pLocalName)) {
                inGuid = false;
            } else if ("title".equals(pLocalName)) {
                inTitle = false;
            } else if ("category".equals(pLocalName)) {
                inCategory = false;
            } else if ("source".equals(pLocalName)) {
                inSource = false;
            } else if ("url".equals(pLocalName)) {
                inUrl = false;
            } else if ("published".equals(pLocalName)) {
                inPublished = false;
            } else if ("description".equals(pLocalName)) {
                inDescription = false;
            } else if ("image".equals(pLocalName)) {
                inImage = false;
            } else if ("type".equals(pLocalName)) {
                // Text exactly equal to limited sets the flag true, any other text sets it false,
                // and the buffer is cleared for the next type element.
                limited = "limited".equals(type.toString());
                type = new StringBuilder();
                inType = false;
            }
        }

        @Override
        public final void startElement(final String pNamespaceURI, final String pLocalName, final String pQualifiedName, final Attributes pAttributes) {
            // Elements are matched by local name in any namespace. An opening item element sets
            // nothing, so text from matching elements outside any item also collects in the
            // buffers and is carried into the next item built.
            if ("guid".equals(pLocalName)) {
                inGuid = true;
            } else if ("title".equals(pLocalName)) {
                inTitle = true;
            } else if ("category".equals(pLocalName)) {
                inCategory = true;
            } else if ("source".equals(pLocalName)) {
                inSource = true;
            } else if ("url".equals(pLocalName)) {
                inUrl = true;
            } else if ("published".equals(pLocalName)) {
                inPublished = true;
            } else if ("type".equals(pLocalName)) {
                inType = true;
            } else if ("description".equals(pLocalName)) {
                inDescription = true;
            } else if ("image".equals(pLocalName)) {
                inImage = true;
            }
        }

        public class PublishedComparator implements Comparator<FullRSS> {

            @Override
            public int compare(final FullRSS pLeft, final FullRSS pRight) {
                // The arguments are swapped relative to the natural order of getPublished, so
                // larger values sort first.
                return pRight.getPublished().compareTo(pLeft.getPublished());
            }

        }

    }

}
