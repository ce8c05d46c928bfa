/*
 * Drives the app with spoken phrases and checks what it speaks back: calculation commands, their
 * error replies, and dictation that ends up on the system clipboard.
 */
package com.seldelor.smartlight;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;

import org.junit.Test;

public class MathAndClipboardTest extends AppTestBase {

    /**
     * Returns the text of the primary clip's first item, which is where dictation is expected to
     * land.
     */
    String clipboard() {
        return activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void calculationIsSpokenWithADecimalComma() {
        say("hitung 5 juta dibagi 4 sama dengan");
        assertEquals("1250000", spoken());
        say("hitung 2,5 kali 4 hasilnya");
        assertEquals("10", spoken());
        say("hitung 50 persen dikali 200 sama dengan");
        assertEquals("100", spoken());
        // 7 / 2 = 3.5 must be spoken as "3,5", and 1.5 million + 1 as "1500001", so results use a
        // decimal comma and no digit grouping.
        say("hitung 7 dibagi 2 sama dengan");
        assertEquals("3,5", spoken());
        say("hitung 1,5 juta tambah 1 sama dengan");
        assertEquals("1500001", spoken());
    }

    @Test
    public void oneNumberTwoOperatorsInARowOrNoResultWordAreSpokenErrors() {
        say("hitung 7 sama dengan");
        assertEquals("Sebutkan minimum dua angka yang akan dihitung.", spoken());
        say("hitung 7 tambah kali 2 sama dengan");
        assertEquals("Urutan operator yang kamu sebutkan salah.", spoken());
        // Without a result word after the operands, the phrase gets the same reply as a single
        // number.
        say("hitung 5 tambah 3");
        assertEquals("Sebutkan minimum dua angka yang akan dihitung.", spoken());
    }

    @Test
    public void dictationGoesToTheClipboard() {
        say("tulis rapat jam sembilan");
        assertEquals("rapat jam sembilan", clipboard());
        assertEquals("Lia sudah ketikan di clipboard, kamu tinggal tempel saja", spoken());
        say("ketik");
        assertEquals("", clipboard());
        assertEquals("Tidak ada yang bisa Lia tulis, karena kamu tidak menyebutkan apa apa.", spoken());
    }
}
