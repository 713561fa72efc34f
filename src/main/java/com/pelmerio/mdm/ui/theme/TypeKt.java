/*
 * Builds one shared Material Typography in a static initializer, which runs once when the class
 * loads and assigns the final field. Four text styles share the default font family and differ in
 * weight and size: body1 is normal, body2 is W500, h1 is normal and h2 is bold. They are then
 * passed to the Typography constructor.
 */
package com.pelmerio.mdm.ui.theme;

import androidx.compose.material.Typography;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.DefaultFontFamily;
import androidx.compose.ui.text.font.FontFamily;
import androidx.compose.ui.text.font.FontVariation$Settings;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.text.font.ResourceFont;

import java.util.ArrayList;
import java.util.Collection;

import kotlin.collections.ArraysKt;

import okhttp3.Cookie$Companion;

public abstract class TypeKt {
    // Set of Material typography styles to start with
    public static final Typography Typography;

    static {
        FontWeight normal = FontWeight.Normal;
        // Font family built from a resource font; the result is not used
        Collection fonts = (Collection) ArraysKt.asList(new ResourceFont[]{new ResourceFont(normal, 0,
                new FontVariation$Settings(), 0)});
        if (fonts.isEmpty()) {
            throw new IllegalStateException("At least one font should be passed to FontFamily");
        }
        new ArrayList<>(fonts);
        // Every style below uses this default family, not the resource font built above.
        DefaultFontFamily family = FontFamily.Default;
        // Body 1
        TextStyle body1 = new TextStyle(0L, 0L, normal, family, 16777179);
        // Body 1, emphasized, H4
        FontWeight medium = FontWeight.W500;
        // Each sized style takes its size from getSp: 14 for body2, 24 for h1 and 16 for h2. Body1
        // passes 0L in that slot instead.
        long body2Size = Cookie$Companion.getSp(14);
        TextStyle body2 = new TextStyle(0L, body2Size, medium, family, 16777177);
        // Headline 1, section/screen title, H5
        long h1Size = Cookie$Companion.getSp(24);
        TextStyle h1 = new TextStyle(0L, h1Size, normal, family, 16777177);
        // Headline 2, subtitle, H6
        FontWeight bold = FontWeight.Bold;
        long h2Size = Cookie$Companion.getSp(16);
        TextStyle h2 = new TextStyle(0L, h2Size, bold, family, 16777177);
        // The styles are passed in the order h1, h2, body1, body2.
        Typography = new Typography(h1, h2, body1, body2, 13775);
    }
}
