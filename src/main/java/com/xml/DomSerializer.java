package com.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * DOM 형식에 맞게 구성된 문서를 XML 로 변환한다.
 * 사용법: new DomSerializer(InputStream).toString()
 */
public class DomSerializer {

	/**
	 * Document element of the parsed input. It stays null when no parser can be built.
	 */
	private Element root;

	/**
	 * I/O failures are rethrown wrapped in SAXException, so callers handle one checked type for
	 * both malformed XML and unreadable input.
	 */
	public DomSerializer(InputStream inputStream) throws SAXException {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

		try {
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(inputStream);

			this.root = doc.getDocumentElement();
		} catch (ParserConfigurationException e) {
			// 파서를 만들 수 없으면 root 는 null 로 남는다
		} catch (IOException ioe) {
			throw new SAXException(ioe);
		}
	}

	/**
	 * Any exception is printed and turns into a null result instead of propagating, including one
	 * caused by a null root.
	 */
	private String serialize() {
		try {
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("utf-8", null);
			// indent is null here, so writeIndent adds nothing and the output gets no extra
			// whitespace.
			writeElement(root, serializer, 0, null);
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 노드의 텍스트를 얻는다.
	 */
	private static String getNodeText(Node node) {
		String text = null;

		switch (node.getNodeType()) {
		case Node.CDATA_SECTION_NODE:
			text = node.getNodeValue();
			break;
		case Node.TEXT_NODE:
			text = node.getNodeValue();
			if (text != null) {
				// Only plain text is trimmed, so "  hi \n" becomes "hi". Whitespace-only text
				// between tags becomes "" and still goes out as an empty text event.
				text = text.trim();
			}
			break;
		}

		// 텍스트가 없어도 XML 문서에 빈 TAG 로 출력하기 위해
		// 문자열 변수는 null 이 아니어야 만 한다
		return text != null ? text : "";
	}

	/**
	 * DOM Element 를 XmlSerializer 를 이용하여 출력한다.
	 *
	 * @param elem
	 * @param indent
	 *            null 이 아니면 이 문자열로 들여쓰기 한다
	 */
	private void writeElement(Element elem, XmlSerializer serializer,
			int indentCount, String indent) throws IOException {
		// 멤버 변수를 사용하지 않고 재귀적(recursive) 함수가 되도록 구현한다

		final String namespace = "", tagName = elem.getTagName();
		writeIndent(serializer, indentCount, indent);
		serializer.startTag(namespace, tagName);

		// 속성을 출력한다
		if (elem.hasAttributes()) {
			NamedNodeMap nm = elem.getAttributes();

			for (int i = 0; i < nm.getLength(); i++) {
				Attr attr = (Attr) nm.item(i);
				// The factory is left at its defaults, so getName is the qualified name and every
				// attribute, xmlns ones included, is written with an empty namespace.
				serializer.attribute(namespace, attr.getName(), attr.getValue());
			}
		}

		// 자식 노드를 출력한다
		if (elem.hasChildNodes()) {
			// 자식 노드에 대한 처리
			NodeList list = elem.getChildNodes();
			int indentInc = 1, childElemCount = 0;

			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);

				switch (node.getNodeType()) {
				// Only CDATA, element and text children are written. Comments, processing
				// instructions and other node kinds are dropped.
				case Node.CDATA_SECTION_NODE:
					// CDATA Section 은 text() 를 이용하지 않고
					// cdsect() 을 이용하여 출력한다.
					// INDENT 는 하지 않는다.
					serializer.cdsect(getNodeText(node));
					break;
				case Node.ELEMENT_NODE:
					writeElement((Element) node, serializer, indentCount
							+ indentInc, indent);
					childElemCount++;
					break;
				case Node.TEXT_NODE:
					// XXX: Text 를 출력하고 INDENT 는 하지 않는다.
					// INDENT 를 하게 되면 출력 형태가 단순화되고
					// 보기에는 좋아지지만 실제 데이터가 달라진다.
					serializer.text(getNodeText(node));
					break;
				}
			}

			// The closing tag is indented only after element children, so an element holding only
			// text closes on the same line as its text.
			if (childElemCount > 0) {
				writeIndent(serializer, indentCount, indent);
			}
		}

		serializer.endTag(namespace, tagName);
	}

	/**
	 * INDENT 를 적용한다.
	 */
	private static void writeIndent(XmlSerializer s, int indentCount, String indent) throws IOException {
		if (indent != null) {
			// With indentCount 2 and indent "  ", this writes a newline followed by four spaces.
			s.text("\n");

			for (int i = 0; i < indentCount; i++) {
				s.text(indent);
			}
		}
	}

	/**
	 * XML 로 형식화 된 문자열을 생성한다.
	 */
	@Override
	public String toString() {
		return serialize();
	}

}
