/*
 * Checks that FontFactory.newFont, given null as its second argument, returns a font of the named
 * family with the requested style and size.
 */
package com.garnelix.harmony.util.font;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Font;

import org.junit.jupiter.api.Test;

class FontFactoryTest
{
    @Test
    void withoutCustomFontsANewFontIsTheRequestedSystemFont()
    {
        Font font = FontFactory.newFont("Dialog", null, Font.BOLD, 14);

        assertEquals("Dialog", font.getFamily());
        assertEquals(Font.BOLD, font.getStyle());
        assertEquals(14, font.getSize());
    }
}
