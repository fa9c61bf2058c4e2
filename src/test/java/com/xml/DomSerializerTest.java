/*
 * Feeds a small document through DomSerializer and checks the exact string that toString gives
 * back.
 */
package com.xml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DomSerializerTest {

    @Test
    public void givesXmlBackWithoutIndentTextTrimmedAndCdataKept() throws Exception {
        String xml = "<root id=\"1\">\n  <name>  Portal  </name>\n  <body><![CDATA[ <b>kept</b> ]]></body>\n</root>";
        String out = new DomSerializer(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).toString();
        // Expected output: whitespace-only text between elements is dropped, the name text is
        // trimmed to Portal, and the CDATA section keeps its inner spaces. A single-quoted XML
        // declaration comes first.
        assertEquals("<?xml version='1.0' encoding='utf-8' ?><root id=\"1\"><name>Portal</name><body><![CDATA[ <b>kept</b> ]]></body></root>", out);
    }
}
