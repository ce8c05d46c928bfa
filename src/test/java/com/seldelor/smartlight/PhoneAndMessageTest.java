/*
 * Exercises calling, contact lookup and saving, and SMS reading by voice, plus the app's reaction
 * to a ringing call. Contacts are written with SmartLightPhoneAndMessage.writeContact and inbox
 * rows are inserted through SMS_INBOX. Confirmation answers such as "ya" or "tidak" are given as a
 * following say call. Calls are checked through the ACTION_CALL intent the activity started.
 */
package com.seldelor.smartlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PhoneAndMessageTest extends AppTestBase {

    /**
     * Inserts one inbox row through the same SMS_INBOX URI the app reads, storing read as 1 or 0
     * and the current time as the date.
     */
    void addSms(String address, String body, boolean read) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", String.valueOf(System.currentTimeMillis()));
        values.put("read", read ? 1 : 0);
        activity.getContentResolver().insert(SmartLightPhoneAndMessage.SMS_INBOX, values);
    }

    /**
     * Without this grant, a call ends in the permission-refused reply instead of an ACTION_CALL
     * intent.
     */
    void grantCall() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    /**
     * Idles 4000 ms so a delayed call start has run, then requires the next started activity to be
     * ACTION_CALL and returns its tel: URI.
     */
    String placedCall() {
        idle(4000);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        return call.getData().toString();
    }

    /**
     * Counts occurrences of part, read as a regex: limit -1 keeps trailing empty pieces, so "x isi
     * sms" splits into ["x ", ""] and counts 1.
     */
    static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    @Test
    public void spokenNumberIsCalledAfterYes() {
        grantCall();
        say("telepon 0812 3456 789");
        // Spaces in the spoken number are dropped, so 0812 3456 789 becomes 08123456789, and the
        // call waits for a yes.
        assertEquals("apakah kamu ingin menghubungi nomor 08123456789 ?", spoken());
        say("ya");
        assertEquals("tel:08123456789", placedCall());
    }

    @Test
    public void internationalNumberFindsTheContactsName() {
        SmartLightPhoneAndMessage.writeContact("Budi", "0811222333");
        say("telepon +62 811 222 333");
        // The +62 form is matched to the contact stored as 0811222333, and the name is spoken in
        // capitals.
        assertEquals("apakah kamu ingin menghubungi BUDI dengan nomor +62811222333", spoken());
    }

    @Test
    public void knownNameIsCalledWithoutQuestion() {
        grantCall();
        SmartLightPhoneAndMessage.writeContact("Budi", "0811-222-333");
        say("hubungi budi");
        // A number stored with dashes is spoken and dialed without them, and a known name is
        // called without a confirmation question.
        assertEquals("Lia akan menghubungi BUDI dengan nomor 0811222333", spoken());
        assertEquals("tel:0811222333", placedCall());
    }

    @Test
    public void savedContactIsFoundByNameAndNumber() {
        say("simpan nomor 0856 111 222 dengan nama rina");
        assertEquals("Apakah kamu ingin Lia mengingat nomor telepon 0856111222 dengan nama Rina?", spoken());
        say("ya");
        assertEquals("Nomor telepon 0856111222 sudah Lia simpan dengan nama Rina", spoken());
        say("nomor telepon rina");
        assertEquals("Lia menemukan 1 nomor telpon dengan nama RINA.\nNama. Rina, nomor telpon. 0856111222\n", spoken());
        say("nomor siapa 0856111222");
        assertEquals("0856111222 itu nomor telepon Rina", spoken());
        say("simpan nomor 0857 dengan nama dodi");
        // Refusing the save prompt cancels it, so the later lookup of that name finds nothing.
        say("tidak");
        assertEquals("Baik, Lia batalkan.", spoken());
        say("nomor telepon dodi");
        assertEquals("Lia tidak menemukan satupun nomor telpon dengan nama DODI.\n", spoken());
    }

    @Test
    public void announcedMessagesAreAllReadAndMarkedRead() {
        addSms("0811", "pesan satu", false);
        addSms("0812", "pesan dua", false);
        addSms("0813", "pesan tiga", false);
        say("sms baru");
        assertTrue(spoken().startsWith("Lia akan bacakan 3 sms yang belum kamu baca."));
        assertEquals(3, count(spoken(), "isi sms"));
        // Reading the new messages marks them read, so the unread count drops to 0 and the final
        // request finds none.
        assertEquals(0, SmartLightPhoneAndMessage.getMessageCountUnread());
        addSms("0814", "pesan empat", false);
        addSms("0815", "pesan lima", false);
        say("baca sms");
        assertTrue(spoken().startsWith("Lia akan bacakan 5 sms yang ada."));
        // The newest message's body is followed by another entry, so the full listing does not end
        // with it.
        assertTrue(spoken().contains("isi sms, pesan lima\nselanjutnya, sms diterima"));
        assertEquals(5, count(spoken(), "isi sms"));
        say("sms baru");
        assertEquals("Lia tidak menemukan sms yang belum kamu baca.", spoken());
    }

    @Test
    public void ringingCallFlashesTheLightAndSpeaksTheCaller() throws Exception {
        SmartLightPhoneAndMessage.writeContact("Budi", "0811222333");
        TelephonyManager phone = activity.getSystemService(TelephonyManager.class);
        // The ringing state makes the app send "?shortflash=30" over UDP, captured while the state
        // changes; the caller's name is spoken only after a further 100 ms idle.
        String flash = receiveUdp(() -> shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "0811222333"));
        assertEquals("?shortflash=30", flash);
        idle(100);
        assertEquals("Ada telepon dari Budi", spoken());
    }

    @Test
    public void emptyPhonebookAndInboxAreSpoken() {
        say("baca sms");
        assertEquals("Lia tidak menemukan satupun sms.", spoken());
        say("nomor telepon budi");
        assertEquals("Maaf Phonebook kamu kosong.", spoken());
        say("telepon 0812 3456");
        assertEquals("apakah kamu ingin menghubungi nomor 08123456 ?", spoken());
        say("telepon budi");
        assertEquals("Maaf Lia tidak tahu nomor telpon BUDI.\n", spoken());
    }

    @Test
    public void missingNumberOrNameAndRefusedCallAreSpoken() {
        say("telepon");
        assertEquals("Sebutkan nomor yang akan kamu hubungi.", spoken());
        say("nomor siapa");
        assertEquals("Sebutkan nomor telepon yang ingin kamu cari.", spoken());
        say("simpan kontak dengan nama rina");
        assertEquals("Kamu tidak menyebutkan nomor telepon, ulangi lagi dan sebutkan nomor telepon dengan jelas.", spoken());
        say("simpan nomor 0812");
        assertEquals("Kamu tidak menyebutkan nama, ulangi lagi dan sebutkan nama dengan jelas.", spoken());
        SmartLightPhoneAndMessage.writeContact("Budi", "0811222333");
        say("telepon budi");
        idle(4000);
        assertEquals("Panggilan telepon gagal, ijin tidak diberikan.", spoken());
        // Drains every started activity to check that none of them is a call.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_CALL, started.getAction());
        }
    }
}
