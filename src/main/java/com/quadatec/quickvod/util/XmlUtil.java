/*
 * Writes and reads the city-to-server map as XML whose tag and attribute names come from KeyEnum:
 * each city element has a name attribute and holds ip elements, each with type, rcip and rcport
 * children. createXML writes a map to a stream and closes it. parseXML pulls the same layout into
 * a fresh map and, only after the whole document is read, assigns it to mCityMap on the given
 * activity's QuickVodApplication; if parsing throws, the old map stays.
 */
package com.quadatec.quickvod.util;

import android.app.Activity;
import android.util.Xml;

import com.quadatec.quickvod.bean.IP;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class XmlUtil {
	/**
	 * 生成xml
	 * @throws IOException 
	 * */
	public static void createXML(HashMap<String,ArrayList<IP>> _cityMap,OutputStream os) throws IOException{
		// Renaming KeyEnum constants changes the tag names and stops older files from parsing.
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(os, "UTF-8");
		serializer.startDocument("UTF-8",true);

		// HashMap order is unspecified, so the order of cities in the output can vary between
		// runs.
		for(Map.Entry<String, ArrayList<IP>> entry:_cityMap.entrySet()){
			//1、开始标签
			serializer.startTag(null,KeyEnum.city.toString());
			//2、属性
			serializer.attribute(null, KeyEnum.name.toString(), entry.getKey());
			ArrayList<IP> ips = entry.getValue();
			for(IP ip:ips){
				//3、开始子标签
				serializer.startTag(null, KeyEnum.ip.toString());
				
				serializer.startTag(null, KeyEnum.type.toString());
				serializer.text(ip.netType);
				serializer.endTag(null, KeyEnum.type.toString());
				
				serializer.startTag(null, KeyEnum.rcip.toString());
				serializer.text(ip.rcip);
				serializer.endTag(null, KeyEnum.rcip.toString());
				
				serializer.startTag(null, KeyEnum.rcport.toString());
				serializer.text(ip.rcport);
				serializer.endTag(null, KeyEnum.rcport.toString());
				
				//4、结束子表签
				serializer.endTag(null, KeyEnum.ip.toString());
			}
			//5、结束标签
			serializer.endTag(null, KeyEnum.city.toString());
		}

		serializer.endDocument();
		// The caller's stream is closed here and cannot be reused.
		os.flush();
		os.close();
	}

	/**
	 * 解析xml文件
	 * @param act 
	 * 
	 * @throws IOException 
	 * @throws XmlPullParserException 
	 * */
	public static void parseXML(Activity act,InputStream in) throws XmlPullParserException, IOException{
		XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = pullFactory.newPullParser();
		//设置xml的输入流
		
		parser.setInput(in, "UTF-8");
		//获得事件类型
		int event = parser.getEventType();
		
		HashMap<String,ArrayList<IP>> _cityMap=new HashMap<String,ArrayList<IP>>();
		ArrayList<IP> _iplist=null;
		IP _ip=null;
		String _city ="";
		// _city and _iplist are set at a city start tag, _ip at an ip start tag and filled by its
		// children, then added at the ip end tag; the list is stored at the city end tag.
		while(event != XmlPullParser.END_DOCUMENT){
			switch(event){
				case XmlPullParser.START_TAG:
					if(KeyEnum.city.toString().equals(  parser.getName())){
						_city = parser.getAttributeValue(null, KeyEnum.name.toString());
						_iplist=new ArrayList<IP>();
					}else if(KeyEnum.ip.toString().equals( parser.getName())){
						_ip=new IP();
					}else if(KeyEnum.type.toString().equals( parser.getName())){
						// nextText reads the element's text and moves to its end tag; type, rcip
						// and rcport must sit inside an ip element, since _ip is null otherwise.
						_ip.netType=parser.nextText();
					}else if(KeyEnum.rcip.toString().equals( parser.getName())){
						_ip.rcip=parser.nextText();
					}else if(KeyEnum.rcport.toString().equals( parser.getName())){
						_ip.rcport=parser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					if(KeyEnum.ip.toString().equals( parser.getName())){
						// An ip element outside any city is dropped, since _iplist is still null.
						if(_iplist!=null){
							_iplist.add(_ip);
							_ip=null;
						}
					}else if(KeyEnum.city.toString().equals( parser.getName())){
						if(_iplist!=null){
							// A repeated city name replaces the earlier entry, so only its last
							// list is kept.
							_cityMap.put(_city, _iplist);
						}
					}
					break;
				default:
					break;
			}
			//XmlPullParser必需下一步
			event = parser.next();
		}
		
		((QuickVodApplication)act.getApplication()).mCityMap =_cityMap;
	}
}
