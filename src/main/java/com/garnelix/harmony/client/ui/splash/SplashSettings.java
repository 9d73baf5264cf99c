/*
 * Holds splash-screen geometry and text colour, read from a skin's UI settings over built-in
 * defaults. All reads happen once in the constructor inside one try block, in a fixed order. The
 * first setting that does not parse as an integer stops the remaining reads: values already parsed
 * are kept and the rest keep their defaults. For example, if SplashHeight is not numeric, the four
 * status values and SplashWidth come from the skin, while height, image position, progress width
 * and colour stay at 525, 0, 0, 390 and black. Only the progress width can be changed afterwards.
 */
package com.garnelix.harmony.client.ui.splash;

import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import java.awt.Color;

public class SplashSettings {
    private static final String SPLASH_STATUS_WIDTH = "SplashStatusWidth";

    private static final String SPLASH_STATUS_HEIGHT = "SplashStatusHeight";

    private static final String SPLASH_STATUS_XPOS = "SplashStatusXPos";

    private static final String SPLASH_STATUS_YPOS = "SplashStatusYPos";

    private static final String SPLASH_WIDTH = "SplashWidth";

    private static final String SPLASH_HEIGHT = "SplashHeight";

    private static final String SPLASH_IMAGE_XPOS = "SplashImgXPos";

    private static final String SPLASH_IMAGE_YPOS = "SplashImgYPos";

    private static final String SPLASH_TEXT_COLOR = "SplashTextColor";

    private static final String SPLASH_PROGRESS_WIDTH = "SplashProgressWidth";

    /**
     * Defaults used whenever the skin's value is not reached or not numeric.
     */
    private int m_splashWidth = 700;

    private int m_splashHeight = 525;

    private int m_splashImgXPos = 0;

    private int m_splashImgYPos = 0;

    private int m_statusWidth = 600;

    private int m_statusHeight = 36;

    private int m_statusXPos = 0;

    private int m_statusYPos = 0;

    private int m_statusProgressWidth = 390;

    private Color m_textColor = Color.BLACK;

    public SplashSettings(Skin i_skin) {
        try {
            // Order matters: a NumberFormatException here leaves every later field at its default.
            m_statusWidth = Integer.parseInt(MessageTranslator.getUISetting(i_skin, SPLASH_STATUS_WIDTH));
            m_statusHeight = Integer.parseInt(MessageTranslator.getUISetting(i_skin, SPLASH_STATUS_HEIGHT));
            m_statusXPos = Integer.parseInt(MessageTranslator.getUISetting(i_skin, SPLASH_STATUS_XPOS));
            m_statusYPos = Integer.parseInt(MessageTranslator.getUISetting(i_skin, SPLASH_STATUS_YPOS));
            m_splashWidth = Integer.parseInt(MessageTranslator.getUISetting(i_skin, SPLASH_WIDTH));
            m_splashHeight = Integer.parseInt(MessageTranslator.getUISetting(i_skin, SPLASH_HEIGHT));
            m_splashImgXPos = Integer.parseInt(MessageTranslator.getUISetting(i_skin, SPLASH_IMAGE_XPOS));
            m_splashImgYPos = Integer.parseInt(MessageTranslator.getUISetting(i_skin, SPLASH_IMAGE_YPOS));
            m_statusProgressWidth = Integer.parseInt(MessageTranslator.getUISetting(i_skin, SPLASH_PROGRESS_WIDTH));

            // Read only after all nine integers parsed; only "black" and "lightgray" change the
            // colour, and any other text keeps black.
            String color = MessageTranslator.getUISetting(i_skin, SPLASH_TEXT_COLOR);
            if (color.equals("black")) {
                m_textColor = Color.BLACK;
            }
            else if (color.equals("lightgray")) {
                m_textColor = Color.LIGHT_GRAY;
            }
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }

    }

    public int getStatusHeight() {
        return m_statusHeight;
    }

    public int getStatusWidth() {
        return m_statusWidth;
    }

    public int getStatusYPosition() {
        return m_statusYPos;
    }

    public int getStatusXPosition() {
        return m_statusXPos;
    }

    public int getSplashImageXPosition() {
        return m_splashImgXPos;
    }

    public int getSplashImageYPosition() {
        return m_splashImgYPos;
    }

    public int getSplashWidth() {
        return m_splashWidth;
    }

    public int getSplashHeight() {
        return m_splashHeight;
    }

    public Color getTextColor() {
        return m_textColor;
    }

    public int getStatusProgressWidth() {
        return m_statusProgressWidth;
    }

    /**
     * The one mutator; it overrides the skin value, or the 390 default, after construction.
     */
    public void setStatusProgressWidth(int progressWidth) {
        m_statusProgressWidth = progressWidth;
    }
}
