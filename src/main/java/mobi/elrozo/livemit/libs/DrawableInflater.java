/*
 * Wraps three Android framework calls in static methods, passing every argument straight through.
 * They build a Drawable from an XML element, read a TypedArray's configuration mask, and fill an
 * existing Drawable from XML. Parser failures propagate as IOException or XmlPullParserException.
 */
package mobi.elrozo.livemit.libs;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class DrawableInflater
{
    public static Drawable createFromXml(
            final Resources res,
            final XmlPullParser parser,
            final AttributeSet attrs,
            final Resources.Theme theme) throws IOException, XmlPullParserException {
        // The parser must sit on the drawable's start tag, whose name picks the Drawable subclass.
        return Drawable.createFromXmlInner(res, parser, attrs, theme);
    }

    public static int changingConfigurations(final TypedArray array) {
        // Returns a bitmask of ActivityInfo.CONFIG_* flags.
        return array.getChangingConfigurations();
    }

    public static void inflateDrawable(
            final Drawable drawable,
            final Resources res,
            final XmlPullParser parser,
            final AttributeSet attrs,
            final Resources.Theme theme) throws IOException, XmlPullParserException {
        drawable.inflate(res, parser, attrs, theme);
    }
}
