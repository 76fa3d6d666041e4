/*
 * Parses a template description XML, read from a raw resource, into a list of Template objects,
 * each holding its sizes, overlay placement and a list of Layer quadrilaterals. loadTemplateSet
 * runs a SAX parse with a fresh instance as the content handler. startElement creates the Template
 * or Layer being filled, characters collects text into one shared builder, and endElement stores
 * the trimmed text into the field named by the closing tag. A layer joins its template when its
 * Layer or LayerRect tag closes, and a template joins templates when its Template tag closes.
 */
package com.calravio.bollecommon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class TemplateSet extends DefaultHandler {
	
	/**
	 * Plain data holder filled by the parser; as a non-static inner class, each Template belongs
	 * to the TemplateSet that created it.
	 */
	public class Template
	{
		/**
		 * The four corners are derived from the center or top-left plus the size, and explicit
		 * corner tags can then overwrite single coordinates. Fields with no matching tag, such as
		 * alpha, effect, scale or the bitmap, keep their initial values in this parser.
		 */
		public class Layer
		{
			public int alpha;		
			public int effect;
			public String bitmapSource;
			public Bitmap layerBitmap;
			public float scale=1.0f;
			public int angleDegrees=0;			
			public Point center=new Point();
			public Point topLeft=new Point();
			public Point topRight=new Point();
			public Point bottomLeft=new Point();
			public Point bottomRight=new Point();
			public int width,height;
			public int actualWidth,actualHeight;
			/**
			 * Border color components, each 0 to 255, split from the hex BorderColor tag.
			 */
			public int borderWidth,borderR,borderG,borderB;

		}
		
		public String title;
		public String subTitle;
		public String coverName;
		public String thumbName;
		
		public int minPhotos;
		public int maxPhotos;
		public int width,height;
		public boolean isRectangular;
		
		public String overlayImageName="";
		public int overlayWidth;
		public int overlayHeight;
		public Point overlayTopLeft=new Point();
		
		public List<Layer> layers=new ArrayList<Layer>();
	}
	
	/**
	 * Completed templates in document order; a template is appended only when its closing Template
	 * tag is seen.
	 */
	List<Template> templates=new ArrayList<Template>();
	
	/**
	 * Objects being filled. currentTemplate is null between templates, which makes endElement
	 * return at once for tags outside any Template.
	 */
	Template currentTemplate;
	Template.Layer currentLayer;

	/**
	 * Text of the current element. It is created in startDocument and emptied after each closing
	 * tag seen while a template is open, so a parent element sees only the text after its last
	 * child.
	 */
	private StringBuilder builder;
	
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// SAX may deliver one element's text in several chunks, so the chunks are appended rather
		// than assigned.
		builder.append(ch, start, length);
	
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		if(currentTemplate==null)return;
		// Integer fields use Integer.parseInt, so a non-numeric value throws NumberFormatException
		// out of the parse.
		String temp=builder.toString().trim(); 
		
		if(localName.equalsIgnoreCase("Title"))
			currentTemplate.title=temp;
		else if(localName.equalsIgnoreCase("SubTitle"))
			currentTemplate.subTitle=temp;
		else if(localName.equalsIgnoreCase("CoverName"))
			currentTemplate.coverName=temp;
		else if(localName.equalsIgnoreCase("ThumbName")){
			// Cuts the name at the last ".jpg", matched case-sensitively: "cover.jpg" becomes
			// "cover", "a.jpg.jpg" becomes "a.jpg", and a name without it stays whole.
			temp=temp.substring(0, temp.lastIndexOf(".jpg")==-1?temp.length():temp.lastIndexOf(".jpg"));
			currentTemplate.thumbName=temp;
		
		}else if(localName.equalsIgnoreCase("MinPhotos"))
			currentTemplate.minPhotos=Integer.parseInt(temp.trim());
		else if(localName.equalsIgnoreCase("MaxPhotos"))
			currentTemplate.maxPhotos=Integer.parseInt(temp.trim());
		else if(localName.equalsIgnoreCase("Width"))
			currentTemplate.width=Integer.parseInt(temp.trim());
		else if(localName.equalsIgnoreCase("Height"))
			currentTemplate.height=Integer.parseInt(temp.trim());
		else if(localName.equalsIgnoreCase("Rectangular"))
			currentTemplate.isRectangular=Integer.parseInt(temp.trim())==1;
		else if(localName.equalsIgnoreCase("OverlayThumbName"))
			currentTemplate.overlayImageName=temp;
		else if(localName.equalsIgnoreCase("OverlayWidth"))
			currentTemplate.overlayWidth=Integer.parseInt(temp.trim());
		else if(localName.equalsIgnoreCase("OverlayHeight"))
			currentTemplate.overlayHeight=Integer.parseInt(temp.trim());
		else if(localName.equalsIgnoreCase("OverlayTopLeftX"))
			currentTemplate.overlayTopLeft.x=Integer.parseInt(temp.trim());
		else if(localName.equalsIgnoreCase("OverlayTopLeftY"))
			currentTemplate.overlayTopLeft.y=Integer.parseInt(temp.trim());
		else if(localName.equalsIgnoreCase("LayerWidth"))
			currentLayer.width=Integer.parseInt(temp.trim());
		else if(localName.equalsIgnoreCase("LayerHeight"))
			currentLayer.height=Integer.parseInt(temp.trim());
		else if(localName.equalsIgnoreCase("LayerCenterX")){
			// The corners use the width already read, so LayerWidth must come before LayerCenterX.
			// With width 100 and center 250, the left corners get x 200 and the right ones 300; an
			// odd width rounds toward the left, e.g. width 5 and center 10 give 8 and 13.
			currentLayer.center.x=Integer.parseInt(temp.trim());
			currentLayer.topLeft.x=currentLayer.center.x-currentLayer.width/2;
			currentLayer.bottomLeft.x=currentLayer.topLeft.x;
			currentLayer.topRight.x=currentLayer.topLeft.x+currentLayer.width;
			currentLayer.bottomRight.x=currentLayer.topLeft.x+currentLayer.width;
		}
		else if(localName.equalsIgnoreCase("LayerCenterY")){
			// Same as for x but using the height: with height 40 and center 100, the top corners
			// get y 80 and the bottom ones 120.
			currentLayer.center.y=Integer.parseInt(temp.trim());
			currentLayer.topLeft.y=currentLayer.center.y-currentLayer.height/2;
			currentLayer.bottomLeft.y=currentLayer.topLeft.y+currentLayer.height;
			currentLayer.topRight.y=currentLayer.topLeft.y;
			currentLayer.bottomRight.y=currentLayer.topLeft.y+currentLayer.height;

		}
		else if(localName.equalsIgnoreCase("LayerAngle"))
			currentLayer.angleDegrees=Integer.parseInt(temp.trim());
		else if(localName.equalsIgnoreCase("LayerTopLeftX")){
			// Sets the left edge directly and re-derives the right corners from the width; later
			// LayerTopRightX or LayerBottomRightX tags can still override them, so the corners
			// need not form a rectangle.
			currentLayer.topLeft.x=Integer.parseInt(temp.trim());
			currentLayer.bottomLeft.x=currentLayer.topLeft.x;
			currentLayer.topRight.x=currentLayer.topLeft.x+currentLayer.width;
			currentLayer.bottomRight.x=currentLayer.topLeft.x+currentLayer.width;
		}
		else if(localName.equalsIgnoreCase("LayerTopLeftY")){
			currentLayer.topLeft.y=Integer.parseInt(temp.trim());
			currentLayer.topRight.y=currentLayer.topLeft.y;
			currentLayer.bottomLeft.y=currentLayer.topLeft.y+currentLayer.height;
			currentLayer.bottomRight.y=currentLayer.topLeft.y+currentLayer.height;
		}
		else if(localName.equalsIgnoreCase("LayerTopRightX"))
			currentLayer.topRight.x=Integer.parseInt(temp.trim());
		else if(localName.equalsIgnoreCase("LayerTopRightY"))
			currentLayer.topRight.y=Integer.parseInt(temp.trim());
		else if(localName.equalsIgnoreCase("LayerBottomRightX"))
			currentLayer.bottomRight.x=Integer.parseInt(temp.trim());
		else if(localName.equalsIgnoreCase("LayerBottomRightY"))
			currentLayer.bottomRight.y=Integer.parseInt(temp.trim());
		else if(localName.equalsIgnoreCase("LayerBottomLeftX"))
			currentLayer.bottomLeft.x=Integer.parseInt(temp.trim());
		else if(localName.equalsIgnoreCase("LayerBottomLeftY"))
			currentLayer.bottomLeft.y=Integer.parseInt(temp.trim());
		
		else if(localName.equalsIgnoreCase("BorderWidth")){
			currentLayer.borderWidth=Integer.parseInt(temp.trim());
		}
		else if(localName.equalsIgnoreCase("BorderColor")){
			// The text is hex digits without the leading #, e.g. FF0000 gives red 255, green 0,
			// blue 0. Color.parseColor throws IllegalArgumentException on text it can't read, and
			// any alpha is dropped.
			int color=Color.parseColor("#"+temp);
			currentLayer.borderR= Color.red(color);
			currentLayer.borderG= Color.green(color);
			currentLayer.borderB= Color.blue(color);
		}
		
		else if(localName.equalsIgnoreCase("Layer") || localName.equalsIgnoreCase("LayerRect") )
			currentTemplate.layers.add(currentLayer);
		else if(localName.equalsIgnoreCase("Template")){
			// Clearing currentTemplate makes endElement return early until the next Template
			// starts.
			templates.add(currentTemplate);
			currentTemplate=null;
		}
		
		// Reset so the next element's text starts empty.
		builder.setLength(0);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// The builder must exist before the first characters call.
		builder=new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attr) throws SAXException {
		super.startElement(uri, localName, name, attr);
		
		if(localName.equalsIgnoreCase("Template"))
			currentTemplate=new Template();
		
		// A layer is only started inside a template; outside one, currentLayer keeps its last
		// value.
		if((localName.equalsIgnoreCase("Layer") || localName.equalsIgnoreCase("LayerRect")) && currentTemplate!=null)
			currentLayer=currentTemplate.new Layer();

	}

	
	/**
	 * Resolves the raw resource by its name without extension through getIdentifier, then parses
	 * it. After an IOException or SAXException the trace is printed and the set is still returned,
	 * holding the templates completed before the error; a ParserConfigurationException returns
	 * null, since no set exists yet.
	 */
	public static TemplateSet loadTemplateSet(Context context,String templateFile){
		TemplateSet templateSet = null;
		InputStream iis = null;
		try {
			int resID = context.getResources().getIdentifier(templateFile, "raw",context.getPackageName());
			iis=context.getResources().openRawResource(resID);
			
			SAXParserFactory spf=SAXParserFactory.newInstance();
		    SAXParser sp=spf.newSAXParser();
		    XMLReader xr=sp.getXMLReader();
		    templateSet=new TemplateSet();
		    xr.setContentHandler(templateSet);
		    xr.parse(new InputSource(iis));
		    
		}catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} finally {
			// The stream is closed on every path, including after an exception.
			try {
				if (iis != null)
					iis.close();
			} catch (IOException e) {}
		}
		
		return templateSet;
	}
	
}
