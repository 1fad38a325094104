package milk.palette.plus.fairytale.alice_free;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads region files in TexturePacker's generic XML form: a TextureAtlas root with the image's
 * width and height, and one sprite a region with its name n and its x, y, w, h in pixels.
 */
public class TexturePacker {
    /** Each region by name: x, y, w, h, image width, image height. */
    static final HashMap<String, int[]> regions = new HashMap<String, int[]>();

    public static void loadXmlTextureRegion(Context context, String fileName) {
        try {
            InputStream in = context.getAssets().open(fileName);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                int width = 0, height = 0;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if (parser.getName().equals("TextureAtlas")) {
                        width = Integer.parseInt(parser.getAttributeValue(null, "width"));
                        height = Integer.parseInt(parser.getAttributeValue(null, "height"));
                    } else if (parser.getName().equals("sprite")) {
                        regions.put(parser.getAttributeValue(null, "n"), new int[] {
                                Integer.parseInt(parser.getAttributeValue(null, "x")),
                                Integer.parseInt(parser.getAttributeValue(null, "y")),
                                Integer.parseInt(parser.getAttributeValue(null, "w")),
                                Integer.parseInt(parser.getAttributeValue(null, "h")),
                                width, height});
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new RuntimeException("cannot read " + fileName, e);
        }
    }
}
