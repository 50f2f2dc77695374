/*
 * Pixel constants and arithmetic for the vertical button rail between the header and the bottom
 * panel. railBottom sits above the panel but never above HEADER_BOTTOM. railButtonHeight shares
 * the space left among the buttons, and railTop stacks them upward from railBottom. The
 * two-argument forms assume five buttons.
 */
package es.ixvevio.golfplayer;

/** Layout geometry for the map's on-screen controls. */
final class MapChrome {
    static final int PANEL_HEIGHT = 220;
    static final int PANEL_MARGIN = 8;
    static final int HEADER_BOTTOM = 172;
    static final int BUTTON_WIDTH = 56;
    static final int BUTTON_HEIGHT = 52;
    static final int RAIL_BOTTOM_GAP = 12;
    static final int BUTTON_GAP = 6;
    static final int RAIL_HEIGHT = 284;

    static final int MAP_TOP = 8;
    static final int GREEN_HEADER_LEFT = 10;
    static final int GREEN_HEADER_TOP = 8;
    static final int GREEN_HEADER_RIGHT = 66;

    static float railBottom(float height, float panel) {
        return Math.max(HEADER_BOTTOM, height - panel - RAIL_BOTTOM_GAP);
    }

    static float railButtonHeight(float height, float panel) {
        return railButtonHeight(height, panel, 5);
    }

    /**
     * One button keeps BUTTON_HEIGHT and the rest share what remains, clamped to 44..52. Example:
     * height 800, panel 220 gives railBottom 568, then (568-172-52-24)/4 = 80, clamped to 52.
     */
    static float railButtonHeight(float height, float panel, int buttons) {
        int buttonGaps = buttons - 1;
        return Math.max(44f, Math.min(BUTTON_HEIGHT, (railBottom(height, panel) - HEADER_BOTTOM
                - BUTTON_HEIGHT - buttonGaps * BUTTON_GAP) / buttonGaps));
    }

    static float railTop(float height, float panel) {
        return railTop(height, panel, 5);
    }

    /**
     * With five buttons at the full height of 52, the span is 4*52+52+24 = 284, equal to
     * RAIL_HEIGHT; example: railBottom 568 gives top 284.
     */
    static float railTop(float height, float panel, int buttons) {
        int buttonGaps = buttons - 1;
        return Math.max(HEADER_BOTTOM, railBottom(height, panel)
                - (buttonGaps * railButtonHeight(height, panel, buttons)
                        + BUTTON_HEIGHT + buttonGaps * BUTTON_GAP));
    }
}
