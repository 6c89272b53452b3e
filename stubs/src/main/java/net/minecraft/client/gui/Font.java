// Stand-in for the host's API (net.minecraft.client.gui.Font): written from the mod's calls, plain but working.
package net.minecraft.client.gui;

/**
 * A fixed-pitch bitmap font built in (no system fonts needed): every character is a 5x7 glyph in a
 * 6 px wide cell, lines are 9 px high. Characters outside printable ASCII show as a small box.
 */
public class Font {

    public static final int CHAR_WIDTH = 6;
    public static final int GLYPH_HEIGHT = 7;

    /** Five column bytes per glyph for ASCII 32..126, bit 0 the top row. */
    private static final String GLYPHS =
            "000000000000005F00000007000700147F147F14242A7F2A12231308646236495522500005030000001C2241000041221C00" +
            "082A1C2A0808083E080800503000000808080808006060000020100804023E5149453E00427F400042615149462141454B31" +
            "1814127F1027454545393C4A49493001710905033649494936064949291E0036360000005636000000081422411414141414" +
            "41221408000201510906324979413E7E1111117E7F494949363E414141227F4141221C7F494949417F090901013E41415132" +
            "7F0808087F00417F41002040413F017F081422417F404040407F0204027F7F0408107F3E4141413E7F090909063E4151215E" +
            "7F09192946464949493101017F01013F4040403F1F2040201F7F2018207F63140814630304780403615149454300007F4141" +
            "020408102041417F000004020102044040404040000102040020545454787F484444383844444420384444487F3854545418" +
            "087E090102081454543C7F0804047800447D40002040443D00007F10284400417F40007C041804787C080404783844444438" +
            "7C14141408081414187C7C080404084854545420043F4440203C4040207C1C2040201C3C4030403C44281028440C5050503C" +
            "4464544C44000836410000007F000000413608000804081008";
    private static final int[] BOX = {0x7F, 0x41, 0x41, 0x41, 0x7F};

    public int width(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    /** The longest start of the text that is at most maxWidth pixels wide. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.min(Math.max(0, maxWidth / CHAR_WIDTH), text.codePointCount(0, text.length()));
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** The glyph's five columns, each a bit mask of its rows (bit 0 at the top). */
    public int[] glyph(int codePoint) {
        if (codePoint < 32 || codePoint > 126) {
            return BOX;
        }
        int[] columns = new int[5];
        int start = (codePoint - 32) * 10;
        for (int i = 0; i < 5; i++) {
            columns[i] = Integer.parseInt(GLYPHS, start + i * 2, start + i * 2 + 2, 16);
        }
        return columns;
    }
}
