/*
 * Keeps per-app registration data in an XML file under the app's files directory and wraps the
 * default SharedPreferences, with small static helpers for text, dates, time zone and country
 * codes. getInstance builds one shared instance from the first context it is given.
 * saveRegistration assigns the xmlFile field and then creates or updates the document, while
 * loadDocument, getAppValue and removeApp read that field, so they find data only after
 * saveRegistration has run on the same instance. The file holds a belnovex root, an element named
 * after the package, and APP elements keyed by a "key" attribute, each with IDX, TOKEN, MODEL, OS
 * and SDK children, and every edit is written back through saveDocument.
 */
package com.belnovex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class SPUtility {

	/**
	 * Default shared preferences of the context given when the instance was first built.
	 */
	private SharedPreferences preferences;
	/**
	 * Overwritten by every getInstance call, even after the instance exists.
	 */
	private static Context appContext;
	private static SPUtility instance;
	
	/**
	 * Both paths are static but are set in the constructor, so they stay null until the first
	 * getInstance call.
	 */
	static String storageDirPath;
	static String xmlFilePath;
	/**
	 * Stays null until saveRegistration assigns it, and loadDocument depends on it.
	 */
	File xmlFile;

	/**
	 * Returns time zone offset in minutes. (GMT + X)
	 * 
	 */
	protected static int getTimeZoneOffsetMinutes(){
		TimeZone tz = TimeZone.getDefault();
		// getOffset counts daylight saving in effect at the current instant.
		int tzOffset = tz.getOffset(GregorianCalendar.getInstance(tz).getTimeInMillis());
		
		// Converts milliseconds to minutes, so 32,400,000 ms gives 540, and offsets west of GMT
		// come out negative.
		return tzOffset/60000;
	}
	
	
	private SPUtility(Context context){
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		storageDirPath = context.getFilesDir().getAbsolutePath() + "/.BelnoVex/" ;
		xmlFilePath = storageDirPath + "belnoVex.xml" ;
	}
	
	/**
	 * Only the first call decides which context supplies the preferences and paths; later contexts
	 * only replace appContext.
	 */
	protected static SPUtility getInstance(Context context){
		appContext = context;
		if(instance==null)
			instance = new SPUtility(appContext);
		return instance;
	}
	
	
	protected static String unescapeMarkup(String input){
	
		// Maps the custom tags back: "<br>" to a newline, "<bs>" to a backslash and "<quat>" to a
		// double quote. A null input throws.
		input = input.replace("<br>", "\n");
		input = input.replace("<bs>", "\\");
		input = input.replace("<quat>", "\"");
		
		return input;
	}
	
	protected static String formatDate(String originalFormat, String desiredFormat, String responseTime) {
		
		String result = "";
		
		// Uses the default locale, and after parsing the same formatter is switched to the output
		// pattern.
		SimpleDateFormat sdf = new SimpleDateFormat(originalFormat);
		Date tmp;
		try {
			tmp = sdf.parse(responseTime);
			sdf.applyPattern(desiredFormat);
		    result = sdf.format(tmp);
		} catch (ParseException e) {
			// On a parse failure the empty string is returned.
			e.printStackTrace();
		}
		
		return result;
	}
	
	
	/**
	 * Serializes the whole document through an identity Transformer, replacing the file content.
	 * Errors are only printed, so callers get no signal that a write failed.
	 */
	private static void saveDocument(Document doc, File outFile) {
		DOMSource domSource;
		StreamResult result;
		try {
			domSource = new DOMSource(doc);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			result = new StreamResult(outFile);
			transformer.transform(domSource, result);
			
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}
	
	
	private static boolean updateAppNode(String packageName, String appkey, String regId, String deviceToken, String deviceModel, String deviceOS, String deviceOSVersion, Document doc){
		
		Node root;
		NodeList packageList;
		boolean result = false;
		
		try {
			// Only the first element named after the package is searched, so APP elements under
			// any other element of that name are not seen.
			root = doc.getElementsByTagName(packageName).item(0);
			
			if (root != null) {
				
				if (packageName.equals(root.getNodeName())) {
					packageList = root.getChildNodes();

					for (int i = 0; i < packageList.getLength(); i++) {
						Node node = packageList.item(i);

						if ("APP".equals(node.getNodeName())) {
							if(node.getAttributes() != null){
								// An APP with no key attribute makes getNamedItem return null, and
								// the resulting NullPointerException ends the search with false.
								GCMConstants.showLog("check xml appkey : " +  node.getAttributes().getNamedItem("key").getNodeValue());
								if (node.getAttributes().getNamedItem("key").getNodeValue().equals(appkey)) {
 
									NodeList childNodeList = node.getChildNodes();

									for (int k = 0; k < childNodeList.getLength(); k++) {
										Node dataNode = childNodeList.item(k);

										// Only child elements that already exist are overwritten;
										// a missing child such as SDK is not added.
										if ("IDX".equals(dataNode.getNodeName())) {
											dataNode.setTextContent(regId);
										} else if ("TOKEN".equals(dataNode.getNodeName())) {
											dataNode.setTextContent(deviceToken);
										} else if ("MODEL".equals(dataNode.getNodeName())) {
											dataNode.setTextContent(deviceModel);
										} else if ("OS".equals(dataNode.getNodeName())) {
											dataNode.setTextContent(deviceOS);
										} else if ("SDK".equals(dataNode.getNodeName())) {
											dataNode.setTextContent(deviceOSVersion);
										}
									}
									// Stops at the first APP whose key matches, so any later APP
									// with the same key is left untouched.
									result = true;
									break;
								}
							}
						}
					}
				}
			}
			
		} catch (NullPointerException e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	protected static int getCountryCode(){
		
		// -1 is returned when the locale has no two- or three-letter country, when no entry
		// matches, or when the table lookup throws.
		int countryCode_int = -1;
		
		try {
			
			String countryCode = Locale.getDefault().getCountry();
			JSONArray countryJsonArr = BelnoVexCountryCode.getCountryCodes();
			
			// Two letters are matched against cd_2 and three against cd_3. An empty country, as in
			// a language-only locale, matches neither.
			if(countryCode.trim().length()==2){
				
				for ( int i = 0; i < countryJsonArr.length(); i++) {
					JSONObject countryElement = (JSONObject)countryJsonArr.get(i);
					String countryCode2D = countryElement.optString("cd_2");
					
					// The loop does not stop on a match, so if two entries share a code the last
					// one wins.
					if (countryCode.trim().equals(countryCode2D)) {
						countryCode_int = countryElement.optInt("cd_num");
					}
				}
				
			} else if (countryCode.trim().length()==3){
				
				for ( int i = 0; i < countryJsonArr.length(); i++) {
					JSONObject countryElement = (JSONObject)countryJsonArr.get(i);
					String countryCode3D = countryElement.optString("cd_3");
					
					if (countryCode.trim().equals(countryCode3D)) {
						countryCode_int = countryElement.optInt("cd_num");
					}
				}
	
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		
		return countryCode_int;
	}
	
	protected static String getPackageName(Context context){
		
		String packageName = context.getPackageName();
		
		// Falls back to the literal text "null", so the result is never null.
		if(packageName == null)
			return "null";
		else
			return packageName;
	}
	
	private static String getAndroidVersionName(){
		
		// Reads every public constant of Build.VERSION_CODES and keeps the name whose value equals
		// the running SDK level, giving for example "LOLLIPOP(API level 21)" on level 21.
		Field[] fields = Build.VERSION_CODES.class.getFields();
	    String osName = null;
	    try {
		    for (Field field : fields) {
		        String fieldName = field.getName();
		        // The fields are static, so the object passed to getInt is ignored.
		        int fieldValue = field.getInt(new Object());

		        // There is no break, so if several names share the value, the last one in
		        // getFields order is kept.
		        if (fieldValue == Build.VERSION.SDK_INT) {
		            osName = fieldName + "(API level " + Build.VERSION.SDK_INT + ")";
		        }
		    }
		   
	    } catch (Exception e){
	    	// Any reflection error gives "unknown(API level N)", and so does finding no match
	    	// below.
	    	osName = "unknown"  + "(API level " + Build.VERSION.SDK_INT + ")";
	    }
	    
	    if(TextUtils.isEmpty(osName))
	    	osName = "unknown"  + "(API level " + Build.VERSION.SDK_INT + ")";
	    
	    return osName;

	}

	
	private Document loadDocument() {
		Document doc = null;
		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;

		try {
			factory = DocumentBuilderFactory.newInstance();
			builder = factory.newDocumentBuilder();
			// never resolve external entities
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// An empty reader means a declared external DTD or entity contributes nothing
					// to the parsed content.
					return new InputSource(new StringReader(""));
				}
			});

			// An empty file returns null without parsing, the same as a missing file (length 0) or
			// any failure. The catch-all also covers xmlFile still being null.
			if (xmlFile.length() != 0) {
				doc = builder.parse(xmlFile);
			}
		} catch (ParserConfigurationException e) {
			GCMConstants.showLog(e.toString());
		} catch (SAXException e) {
			GCMConstants.showLog(e.toString());
		} catch (IOException e) {
			GCMConstants.showLog(e.toString());
		} catch (Throwable t) {
		}
		return doc;
	}

	
	protected static boolean isSafeInput(String scanText){
		
		// Null or empty text is rejected before any scan.
		if(TextUtils.isEmpty(scanText)) return false;
		
		boolean result = true;
		// Check that the string doesn't contain malicious input
		List<String> InvalidList = new ArrayList<String>();
		InvalidList.add("<!--");
		InvalidList.add("-->");
		InvalidList.add("\"");
		InvalidList.add("\'");
		InvalidList.add("  //sValid = sValid.replaceAll(\"\\%)");
		InvalidList.add("/*");
		InvalidList.add("*/");
		InvalidList.add("%00");
		InvalidList.add("&");

		// Each entry is checked by plain substring matching, so "a&b" or any text with a single
		// quote returns false.
		for(String chk : InvalidList){
			if(scanText.contains(chk)) result = false;
		}
		
		return result;
	}
	
	
	protected static String unescapeHtml(String scanText){
		
		if(TextUtils.isEmpty(scanText)) return scanText;
		
		// replaceAll treats these as regexes, but none has special characters, so they match
		// literally. Because &amp; is decoded first, "&amp;lt;" ends up as "<".
		scanText = scanText.replaceAll("&amp;","&");
		scanText = scanText.replaceAll("&lt;","<");
		scanText = scanText.replaceAll("&gt;",">");
		scanText = scanText.replaceAll("&quot;", "\"");
		scanText = scanText.replaceAll("&#039;", "\'");
		
		//remove bs tags
		scanText = scanText.replaceAll("<br>", "\n");
		scanText = scanText.replace("<bs>", "\\");
		scanText = scanText.replaceAll("<quat>", "\"");
		
		return scanText;
	}
	
	
	/**
	 * Reads one value from this package's XML. With getField "PACKAGE" it returns the package
	 * element's own name. Type 3 returns field itself when an APP with that key exists, and type 4
	 * returns the text of the child named getField inside the APP keyed by field. Any other type,
	 * a missing document or element, or no match gives "".
	 */
	protected final String getAppValue(Context context, String field, String getField, int type) {
		
		String packageName = getPackageName(context);
		String result = "";
		NodeList packageList;
		Node root;
		Document doc = loadDocument();
		
		if (doc == null) {
			return "";
		}
		
		try {
			root = doc.getElementsByTagName(packageName).item(0);
	
			if (getField.equals("PACKAGE")) { // root.Package
				if (root != null) {
					result = root.getNodeName();
				}
	
			} else if (root != null) {
				
				if (packageName.equals(root.getNodeName())) {
					packageList = root.getChildNodes();
	
					for (int i = 0; i < packageList.getLength(); i++) {
						Node node = packageList.item(i);
	
						if ("APP".equals(node.getNodeName())) {
							if (type == 3) {
								if(node.getAttributes() != null){		
									// An APP with no key attribute throws here, and the catch
									// returns the empty result.
									if (field.equals(node.getAttributes().getNamedItem("key").getNodeValue())) {
										result = node.getAttributes().getNamedItem("key").getNodeValue();
										break;
									}
								}
							} else {
								NodeList childNodeList = node.getChildNodes();
	
								for (int k = 0; k < childNodeList.getLength(); k++) {
									Node dataNode = childNodeList.item(k);
	
									if (dataNode.getTextContent() != null) {
										if (getField.equals(dataNode.getNodeName())) {
											if (type == 4) {
												if (field.equals(node.getAttributes().getNamedItem("key").getNodeValue())) {
													result = dataNode.getTextContent();
													// This break leaves only the inner loop, so the
													// outer loop keeps scanning and a later APP with the
													// same key overwrites the result.
													break;
												}
	
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Deletes the first APP whose key equals field under the package element and saves at once.
	 * With no match the file is not rewritten.
	 */
	protected final void removeApp(Context context, String field) {
		
		String packageName = getPackageName(context);
		NodeList packageList;
		Node root;
		Document doc = loadDocument();
		
		if (doc == null) return;
		
		try {
			root = doc.getElementsByTagName(packageName).item(0);
		
			if (root != null) {
				
				if (packageName.equals(root.getNodeName())) {
					packageList = root.getChildNodes();
		
					for (int i = 0; i < packageList.getLength(); i++) {
						Node node = packageList.item(i);
						if ("APP".equals(node.getNodeName())) {
		
							if(node.getAttributes() != null){	
								
								if (field.equals(node.getAttributes().getNamedItem("key").getNodeValue())) {
		        
		        					Node parent = node.getParentNode();
		        					parent.removeChild(node);
		        					// The break right after the removal stops the loop before the
		        					// live NodeList, now one shorter, is read again.
		        					saveDocument(doc, xmlFile);
		        					
		        					break;
								}
								
							}
						}
					}
				}
		
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Stores the registration for appId under this package. It writes a new file when no document
	 * can be loaded, appends an APP to an empty package element, updates a matching APP through
	 * updateAppNode or else appends one, or adds a new package element under the document root.
	 * Model, OS name and release come from Build at call time.
	 */
	protected final void saveRegistration(Context context, String appId, String regId, String deviceToken) {
		
		try {
			
			String packageName = getPackageName(context);
			String deviceModel = Build.MODEL;
			String deviceOS = getAndroidVersionName();
			String deviceOSVersion = Build.VERSION.RELEASE;
			
			// xmlFile is assigned only here, and that is what lets loadDocument find the file on
			// later calls.
			if (this.xmlFile == null) {
				this.xmlFile = new File(xmlFilePath);
			}
			
			File file = this.xmlFile;
			
			// file exists and holds a document? (loadDocument gives null for a missing or empty file)
			Document doc = loadDocument();
			if (doc == null) {

				// loadDocument also gives null for a file that cannot be parsed, so this branch
				// overwrites such a file with a fresh document.
				file.getParentFile().mkdirs();
				file.createNewFile();
					
				FileOutputStream fos = new FileOutputStream(file);
				
				// Builds the XML text in memory and then writes it in one go. The indent feature
				// puts whitespace text nodes between the elements.
				XmlSerializer serializer = Xml.newSerializer();
				
				StringWriter writer = new StringWriter();

				serializer.setOutput(writer);
				serializer.startDocument(null, true);
				serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
				serializer.startTag(null, "belnovex");
				
				serializer.startTag(null,packageName);
				
				serializer.startTag(null,"APP");
				serializer.attribute("", "key", appId);
				
				serializer.startTag(null, "IDX");
				serializer.text(regId);
				serializer.endTag(null, "IDX");
				
				serializer.startTag(null, "TOKEN");
				serializer.text(deviceToken);
				serializer.endTag(null, "TOKEN");
				
				serializer.startTag(null, "MODEL");
				serializer.text(deviceModel);
				serializer.endTag(null, "MODEL");
				
				serializer.startTag(null, "OS");
				serializer.text(deviceOS);
				serializer.endTag(null, "OS");
				
				serializer.startTag(null, "SDK");
				serializer.text(deviceOSVersion);
				serializer.endTag(null, "SDK");
				
				serializer.endTag(null,"APP");
				
				serializer.endTag(null, packageName);
				serializer.endTag(null, "belnovex");

				serializer.endDocument();
				serializer.flush();
				fos.write(writer.toString().getBytes());
				
				fos.close();

			} else {
				
				Node root = doc.getElementsByTagName(packageName).item(0);

				if (root != null && packageName.equals(root.getNodeName())) {
					
					// Whitespace text nodes count as children, so an indented package element goes
					// to the update path below, which appends the same APP when no key matches.
					if (root.getChildNodes().getLength() == 0) { // package tag has no child elements
			
						NodeList nodes = doc.getDocumentElement().getElementsByTagName(packageName);

						Element app = doc.createElement("APP");
						app.setAttribute("key", appId);
				
						Element idx = doc.createElement("IDX");
						idx.appendChild(doc.createTextNode(regId));
				
						Element token = doc.createElement("TOKEN");
						token.appendChild(doc.createTextNode(deviceToken));
				
						Element model = doc.createElement("MODEL");
						model.appendChild(doc.createTextNode(deviceModel));
				
						Element os = doc.createElement("OS");
						os.appendChild(doc.createTextNode(deviceOS));
				
						Element sdk = doc.createElement("SDK");
						sdk.appendChild(doc.createTextNode(deviceOSVersion));
				
						app.appendChild(idx);
						app.appendChild(token);
						app.appendChild(model);
						app.appendChild(os);
						app.appendChild(sdk);
						nodes.item(0).appendChild(app);
						saveDocument(doc, file);
				
						return;
					}
					
					try {
						// A false result covers both the case of no matching APP and a
						// NullPointerException inside the search, and both lead to a new APP being
						// appended.
						boolean isUpdated = updateAppNode(packageName, appId, regId, deviceToken, deviceModel, deviceOS, deviceOSVersion, doc);
						
						// App Key and data does not exist
						if(!isUpdated){
							NodeList nodes = doc.getDocumentElement().getElementsByTagName(packageName);

							Element app = doc.createElement("APP");
							app.setAttribute("key", appId);
					
							Element idx = doc.createElement("IDX");
							idx.appendChild(doc.createTextNode(regId));
					
							Element token = doc.createElement("TOKEN");
							token.appendChild(doc.createTextNode(deviceToken));
					
							Element model = doc.createElement("MODEL");
							model.appendChild(doc.createTextNode(deviceModel));
					
							Element os = doc.createElement("OS");
							os.appendChild(doc.createTextNode(deviceOS));
					
							Element sdk = doc.createElement("SDK");
							sdk.appendChild(doc.createTextNode(deviceOSVersion));
					
							app.appendChild(idx);
							app.appendChild(token);
							app.appendChild(model);
							app.appendChild(os);
							app.appendChild(sdk);
							nodes.item(0).appendChild(app);
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
					
					// Saved whether the existing APP was updated or a new one was appended.
					saveDocument(doc, file);
					
				} else {
					
					// The package element is absent, so a new one holding a single APP is created
					// under the document root.
					Element rootElement = doc.getDocumentElement();
					
					Element packageNameTag = doc.createElement(packageName);
					
					Element app = doc.createElement("APP");
					app.setAttribute("key", appId);
			
					Element idx = doc.createElement("IDX");
					idx.appendChild(doc.createTextNode(regId));
			
					Element token = doc.createElement("TOKEN");
					token.appendChild(doc.createTextNode(deviceToken));
			
					Element model = doc.createElement("MODEL");
					model.appendChild(doc.createTextNode(deviceModel));
			
					Element os = doc.createElement("OS");
					os.appendChild(doc.createTextNode(deviceOS));
			
					Element sdk = doc.createElement("SDK");
					sdk.appendChild(doc.createTextNode(deviceOSVersion));
			
					app.appendChild(idx);
					app.appendChild(token);
					app.appendChild(model);
					app.appendChild(os);
					app.appendChild(sdk);
					packageNameTag.appendChild(app);
					rootElement.appendChild(packageNameTag);
					
					saveDocument(doc, this.xmlFile);
				}
			}
		} catch (IOException e) {
			// IO and null errors are only printed, so callers cannot tell that the save failed.
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	protected final void putPreference(String key, Object value) {
		// Empty or whitespace-only keys and null values are ignored without writing anything.
		if(key.trim().equals("")) return;
		if(value == null) return;
		
		// Integer and Boolean values get typed entries, and everything else is cast to String, so
		// a Long or other type throws ClassCastException.
		SharedPreferences.Editor edit = value instanceof Integer ? preferences.edit().putInt(key, (Integer) value) : (value instanceof Boolean ? preferences.edit().putBoolean(key, (Boolean) value): preferences.edit().putString(key,(String) value));
		// commit writes synchronously before returning.
		edit.commit();
	}

	protected final String getPreference(String key) {
		// Returns "" for a missing key. A key stored as an int or boolean makes getString throw
		// ClassCastException.
		return preferences.getString(key, "");
	}

	protected final ArrayList getDeviceTags(){
		
		String deviceTagStr = getPreference("DEVICE_TAG");
		
		if(TextUtils.isEmpty(deviceTagStr))
			return new ArrayList();
		
		// Splits the comma-separated DEVICE_TAG value, so "a,b" gives [a, b]. split drops trailing
		// empty parts but keeps spaces around tags.
		return new ArrayList(Arrays.asList(deviceTagStr.split(",")));

	}
	
	protected final boolean getBooleanPreference(String key) {
		// Returns false when the key is missing.
		return preferences.getBoolean(key, false);
	}

	protected final boolean hasPreference(String key) {
		return preferences.contains(key);
	}
	
	protected final void removePreference(String key) {
		preferences.edit().remove(key).commit();
		// The log shows whether the key still exists after the commit, so it is expected to print
		// false.
		GCMConstants.showLog("saving pref " + preferences.contains(key));
	}
	
}
