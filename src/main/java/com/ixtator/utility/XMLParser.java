/*
 * Builds a form POST whose first field is the access key and whose other fields depend on
 * General.isFrom, sends it, and returns the reply body as text. getDomElement parses that text
 * into a DOM, and getValue reads element text from it. Each constructor stores only what one kind
 * of request needs: the twelve contact values, a record id, or a record id with a next-call value;
 * the Context argument is not stored. The ReadContact and ReductCounter requests also read static
 * fields here and in ReportsFragment at send time, so those fields must be set first.
 */
package com.ixtator.utility;

import android.content.Context;
import android.util.Log;

import com.ixtator.fragments.ReportsFragment;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Posts a form to the central admin server and parses its XML answer. The form's fields depend
 * on General.isFrom, which each caller sets just before getXmlFromUrl.
 */
public class XMLParser {

	/**
	 * Static, so every instance shares these values; the ReadContact request sends them as sortby
	 * and orderby.
	 */
	public static String orderis, sortby;

	/**
	 * Set only by the twelve-argument constructor; its order must match the field names used for
	 * SendContact.
	 */
	private String[] contact;
	private String recordId, nextCall;

	public XMLParser(Context context) {
	}

	public XMLParser(Context context, String recordId) {
		this.recordId = recordId;
	}

	public XMLParser(Context context, String recordId, String nextCall) {
		this.recordId = recordId;
		this.nextCall = nextCall;
	}

	public XMLParser(String categoryId, String name, String phone,
			String email, String senderPhone, String senderEmail, String note,
			String groupId, String important, String city, String company,
			String nextCall) {
		// The argument order here is the order of the form field names that getXmlFromUrl pairs
		// with these values by index.
		contact = new String[] { categoryId, name, phone, email, senderPhone,
				senderEmail, note, groupId, important, city, company, nextCall };
	}

	/**
	 * Returns the answer's body, or null when the call fails.
	 */
	public String getXmlFromUrl(String url) {
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		fields.add(new BasicNameValuePair("accesskey", General.Access_Key));
		// isFrom is dereferenced, so it must be non-null; a value matching no branch sends only
		// the access key.
		if (General.isFrom.equals("SendContact")) {
			String[] names = { "categoryid", "name", "phone", "email",
					"senderphone", "senderemail", "note", "groupid",
					"important", "city", "company", "nextcall" };
			for (int i = 0; i < names.length; i++) {
				// SendContact needs an instance made with the twelve-argument constructor; with
				// any other constructor contact is null here.
				fields.add(new BasicNameValuePair(names[i], contact[i]));
			}
		} else if (General.isFrom.equals("ReadContact")) {
			fields.add(new BasicNameValuePair("sortby", sortby));
			fields.add(new BasicNameValuePair("orderby", orderis));
			fields.add(new BasicNameValuePair("categoryid", ReportsFragment.xmlcategoryid));
			fields.add(new BasicNameValuePair("phone", ReportsFragment.phoneNumber));
		} else if (General.isFrom.equals("ReductCounter")) {
			fields.add(new BasicNameValuePair("msglength", "" + ReportsFragment.msgLength));
		} else if (General.isFrom.equals("UpdateCallCounter")) {
			fields.add(new BasicNameValuePair("recordid", recordId));
		} else if (General.isFrom.equals("UpdateNextCall")) {
			fields.add(new BasicNameValuePair("recordid", recordId));
			fields.add(new BasicNameValuePair("nextcall", nextCall));
		}
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			// Fields are URL-encoded as UTF-8 into the request body.
			httppost.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			// The reply's HTTP status is not examined; whatever body comes back is returned,
			// decoded as UTF-8.
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			Log.e("XMLParser", "" + e.getMessage());
		}
		return null;
	}

	public Document getDomElement(String xml) {
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			// Any failure, including a null or malformed string, is caught below, logged, and
			// gives null.
			return db.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			Log.e("XMLParser", "" + e.getMessage());
			return null;
		}
	}

	/**
	 * The text of the first element of that name under item, "" where there is none.
	 */
	public String getValue(Element item, String str) {
		// getElementsByTagName searches every descendant in document order, not only direct
		// children, so a nested element of the same name can be the one found.
		NodeList n = item.getElementsByTagName(str);
		if (n.getLength() == 0) {
			return "";
		}
		return n.item(0).getTextContent();
	}

}
