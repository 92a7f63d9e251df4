package com.dorderio.adchoice;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads a VAST document: its impressions, and its creatives by kind ("Linear", "Companion"), each
 * with its media files, ad parameters, tracking events, click links and icon.
 */
final class XmlParser {
    /**
     * A VAST error: 303 when the document holds no ad, 101 when its ad has no linear creative, 403
     * when that has no media file.
     */
    static final class VastException extends Exception {
        /**
         * The VAST error number, e.g. 303, 101 or 403 as thrown by the constructor.
         */
        private final int code;

        VastException(int code, String message) {
            super(message);
            this.code = code;
        }

        final int getCode() {
            return code;
        }
    }

    /**
     * The document is not XML, or not VAST.
     */
    static final class InvalidVastXML extends Exception {
        InvalidVastXML(String message) {
            super(message);
        }
    }

    /**
     * The creative's AdParameters, when they are a JSON object: the player's height in dp, and
     * whether a content bar of some height is added below it.
     */
    static final class AdParamsParser {
        final JSONObject json;

        AdParamsParser(String text) {
            // No text, or text that parseJSONObject turns into null, leaves an empty object, so
            // every getter below falls back to its default.
            JSONObject parsed = text == null ? null : Settings.parseJSONObject(text);
            json = parsed == null ? new JSONObject() : parsed;
        }

        final int getPlayerHeight() {
            // With no playerHeight key, the medium-rectangle banner height is used.
            return json.optInt("playerHeight", AdViewBase.BANNER_MEDIUM_RECTANGLE_HEIGHT);
        }

        final int getContentBar() {
            return json.optInt("contentBar", 0);
        }

        final int getContentBarHeight() {
            return json.optInt("contentBarHeight", 0);
        }
    }

    static final class IconParser {
        final String imageUrl;
        final String clickUrl;
        final String offset;
        final String duration;
        private final Set<String> clickTracking;

        IconParser(Element icon) {
            imageUrl = text(icon, "StaticResource");
            clickUrl = text(icon, "IconClickThrough");
            offset = icon.hasAttribute("offset") ? icon.getAttribute("offset") : null;
            duration = icon.hasAttribute("duration") ? icon.getAttribute("duration") : null;
            // The LinkedHashSet drops repeated tracking URLs and keeps them in first-seen order.
            clickTracking = new LinkedHashSet<>(texts(icon, "IconClickTracking"));
        }

        final Set<String> getIconClickTracking() {
            return clickTracking;
        }
    }

    static final class Creative {
        private final HashMap<String, HashMap<String, String>> mediaFiles = new HashMap<>();
        private final AdParamsParser adParams;
        final HashMap<String, List<String>> trackingEvents = new HashMap<>();
        final String clickThrough;
        final List<String> clickTracking;
        final String skipOffset;
        final IconParser icon;
        final String htmlResource;
        final String staticResource;
        private boolean vpaidCreative;

        /**
         * Each media file is found under its MIME type and under its API framework, as a map of
         * its attributes and its "url".
         */
        Creative(Element creative) {
            // getElementsByTagName searches all descendants, not only children, so media files
            // nested at any depth count.
            NodeList files = creative.getElementsByTagName("MediaFile");
            for (int i = 0; i < files.getLength(); i++) {
                Element file = (Element) files.item(i);
                HashMap<String, String> attributes = new HashMap<>();
                for (int a = 0; a < file.getAttributes().getLength(); a++) {
                    attributes.put(file.getAttributes().item(a).getNodeName(), file.getAttributes().item(a).getNodeValue());
                }
                attributes.put("url", file.getTextContent().trim());
                // A later file with the same type or framework replaces the earlier one, and the
                // type key and framework key share one attributes map.
                mediaFiles.put(file.getAttribute("type"), attributes);
                if (file.hasAttribute("apiFramework")) {
                    mediaFiles.put(file.getAttribute("apiFramework"), attributes);
                }
            }
            NodeList events = creative.getElementsByTagName("Tracking");
            for (int i = 0; i < events.getLength(); i++) {
                Element event = (Element) events.item(i);
                // URLs are grouped by the event attribute in document order, and repeated URLs for
                // one event are all kept.
                trackingEvents.computeIfAbsent(event.getAttribute("event"), k -> new ArrayList<>()).add(event.getTextContent().trim());
            }
            adParams = new AdParamsParser(text(creative, "AdParameters"));
            clickThrough = text(creative, "ClickThrough");
            clickTracking = texts(creative, "ClickTracking");
            skipOffset = creative.hasAttribute("skipoffset") ? creative.getAttribute("skipoffset") : null;
            NodeList icons = creative.getElementsByTagName("Icon");
            // Only the first Icon is read and any others are ignored.
            icon = icons.getLength() > 0 ? new IconParser((Element) icons.item(0)) : null;
            htmlResource = text(creative, "HTMLResource");
            // The search also reaches into the Icon, so this is the first StaticResource anywhere
            // below the creative, the icon's included.
            staticResource = text(creative, "StaticResource");
        }

        final HashMap<String, HashMap<String, String>> getMediaFiles() {
            return mediaFiles;
        }

        final AdParamsParser getAdParams() {
            return adParams;
        }

        /**
         * Nothing in this class sets it, so it stays false until a caller does.
         */
        final void setVpaidCreative(boolean vpaidCreative) {
            this.vpaidCreative = vpaidCreative;
        }

        final boolean isVpaidCreative() {
            return vpaidCreative;
        }
    }

    private final HashMap<String, Creative> companions = new HashMap<>();
    final List<String> impressions;

    XmlParser(Reader reader) throws VastException, InvalidVastXML {
        Element vast;
        try {
            vast = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement();
        } catch (Exception e) {
            // Any parser or reader failure, I/O errors included, becomes InvalidVastXML carrying
            // its message.
            throw new InvalidVastXML("Invalid VAST XML: " + e.getMessage());
        }
        // The default factory is not namespace-aware, so a prefixed root such as "v:VAST" fails
        // this exact, case-sensitive match.
        if (!vast.getTagName().equals("VAST")) {
            throw new InvalidVastXML("Not a VAST document: " + vast.getTagName());
        }
        // This is checked before the linear creative, so an empty document reports 303, not 101.
        // The message quotes the first Error text, or null when there is none.
        if (vast.getElementsByTagName("Ad").getLength() == 0) {
            throw new VastException(303, "No ad in VAST: " + text(vast, "Error"));
        }
        // Only the first Linear in the whole document is used, whichever Ad holds it.
        NodeList linear = vast.getElementsByTagName("Linear");
        if (linear.getLength() == 0) {
            throw new VastException(101, "No linear creative in VAST");
        }
        Creative video = new Creative((Element) linear.item(0));
        // This is checked before storing, so a parser never exists whose linear creative has no
        // media file.
        if (video.getMediaFiles().isEmpty()) {
            throw new VastException(403, "No media file in VAST");
        }
        // The linear creative shares the map with the companion, under the key "Linear".
        companions.put("Linear", video);
        NodeList companion = vast.getElementsByTagName("Companion");
        if (companion.getLength() > 0) {
            // Only the first Companion is kept, and with none the map holds only "Linear".
            companions.put("Companion", new Creative((Element) companion.item(0)));
        }
        // Impressions come from every Ad in the document, in document order.
        impressions = texts(vast, "Impression");
    }

    final HashMap<String, Creative> getCompanions() {
        return companions;
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        // This takes the first match at any depth, trimmed. It gives null only when the tag is
        // absent, so an empty element gives empty text.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private static List<String> texts(Element parent, String tag) {
        List<String> values = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            values.add(nodes.item(i).getTextContent().trim());
        }
        return values;
    }
}
