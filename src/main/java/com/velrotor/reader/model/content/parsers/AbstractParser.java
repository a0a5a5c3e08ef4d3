/*
 * Runs a SAX parse of a UTF-8 byte stream and feeds its events to the DefaultHandler that a
 * subclass stores in handler before calling parseStream. External general and parameter entities
 * are turned off when the reader supports those features. The stream is closed in every case.
 * Configuration and SAX failures are wrapped in IOException and rethrown through sneakyThrow, so
 * they reach callers even though only UnsupportedEncodingException is declared.
 */
package com.velrotor.reader.model.content.parsers;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.Charsets;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AbstractParser {

    /**
     * Must be assigned before parseStream runs, because it is installed as the reader's content
     * handler.
     */
    protected DefaultHandler handler;

    protected void parseStream(final InputStream pInputStream) throws UnsupportedEncodingException {
        try {
            // A null stream returns at once, so the handler sees no events and keeps its initial
            // state.
            if (pInputStream == null) {
                return;
            }
            try {
                final SAXParserFactory factory = SAXParserFactory.newInstance();
                // Namespace awareness makes the reader fill in the local-name argument that
                // handlers compare against.
                factory.setNamespaceAware(true);
                final SAXParser parser = factory.newSAXParser();
                final XMLReader reader = parser.getXMLReader();
                disableExternalEntities(reader);
                reader.setContentHandler(handler);
                final BufferedReader buffer = new BufferedReader(new InputStreamReader(pInputStream, Charsets.UTF_8.name()), Application.getAppResources().getInteger(R.integer.buffer_size_2k));
                reader.parse(new InputSource(buffer));
            } catch (ParserConfigurationException e) {
                throw new IOException(Application.getAppResources().getString(R.string.log_error_xml_exception) + ", Exception caught " + e.getMessage(), e);
            } catch (SAXException e) {
                throw new IOException(Application.getAppResources().getString(R.string.log_error_xml_exception) + ", Exception caught " + e.getMessage(), e);
            } finally {
                // Runs on success and on every exception, so callers need not close the stream
                // themselves.
                Utils.closeQuietly(pInputStream);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static void disableExternalEntities(final XMLReader pReader) {
        try {
            pReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            pReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // The parser does not support these features
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable pThrowable) throws T {
        // The unchecked cast lets the compiler accept throwing a checked throwable; the declared
        // return type only lets callers write throw sneakyThrow(t).
        throw (T) pThrowable;
    }

}
