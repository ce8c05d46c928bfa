/*
 * Reads the SMS inbox and the phone's contact numbers through content providers, marks messages
 * read, places calls and adds contacts, and turns query results into Indonesian sentences to be
 * spoken. Most methods are static and get the resolver from SmartLightActivity.SmartLightAct's
 * application context at each call. Contact lookups share one pattern: query every row of the
 * Phone table, walk the cursor with moveToFirst then moveToNext, and hand each row to a per-row
 * matcher that returns "" when the row does not match. The caller then either appends every match
 * or returns at the first one. Before comparing or speaking, numbers are normalized by rewriting
 * "+62" to "0" and removing dashes and spaces.
 */
package com.seldelor.smartlight;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SmartLightPhoneAndMessage {

    private static ContentResolver resolver;
    /**
     * Inbox content URI; every SMS query and read-flag update in this class goes through it.
     */
    static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");

    public SmartLightPhoneAndMessage(ContentResolver ConResolver) {
        SmartLightPhoneAndMessage.resolver = ConResolver;
    }

    /**
     * Counts the rows of an unfiltered inbox query and closes the cursor before returning the
     * count.
     */
    public static int getAllMessageCount() {
        //Get all sms in the inbox
        Cursor c = SmartLightActivity.SmartLightAct.getApplicationContext().getContentResolver().query(SMS_INBOX, null, null, null, null);

        int allMessagesCount = c.getCount();

        c.close();
        return allMessagesCount;
    }

    /**
     * Same as the full count, but the selection "read = 0" limits it to unread rows.
     */
    public static int getMessageCountUnread() {
        //Get unread sms in the inbox
        Cursor c = SmartLightActivity.SmartLightAct.getApplicationContext().getContentResolver().query(SMS_INBOX, null, "read = 0", null, null);

        int unreadMessagesCount = c.getCount();

        c.close();
        return unreadMessagesCount;
    }

    /**
     * Reads every inbox message newest first, as many as the inbox held when the loop began. Each
     * message read is marked read.
     */
    public String getMessageAll() {
        String sms;
        // Without a resolver nothing is queried, and the result is a spoken permission-problem
        // message.
        if (SmartLightActivity.SmartLightAct.getApplicationContext().getContentResolver() == null)
            sms = "maaf kelihatannya ada masalah dengan perijinan," + SmartLightActivity.AssName + " tidak dapat membuka sms.";
        else {
            Cursor cur = SmartLightActivity.SmartLightAct.getApplicationContext().getContentResolver().query(SMS_INBOX, null, null, null, null);

            // An empty inbox produces a "none found" sentence, and the cursor is still closed
            // below.
            if (cur.getCount() <= 0)
                sms = SmartLightActivity.AssName + " tidak menemukan satupun sms.";
            else {
                // The count is taken once, before any row is marked read, and it is also the
                // number announced to the listener.
                int all = cur.getCount();
                sms = SmartLightActivity.AssName + " akan bacakan " + all + " sms yang ada.\n";
                int hitung = 0;
                // The first message is handled outside the loop so that the "selanjutnya, "
                // separator only goes between messages. For 3 messages: msg, hitung=1, separator;
                // msg, hitung=2, separator; msg, hitung=3, break, so there is no trailing
                // separator.
                cur.moveToLast();
                sms = sms + getSmsData(cur);
                // Each row is marked read by its _id right after its text is appended.
                setMessageStatusRead(cur.getInt(cur.getColumnIndexOrThrow("_id")));
                hitung++;
                // The limit is the message count announced above.
                if (hitung < all) {
                    sms = sms + "selanjutnya, ";
                    // moveToPrevious returns false once it passes the first row, so the loop also
                    // ends if the cursor has fewer rows than counted.
                    while (cur.moveToPrevious()) {
                        sms = sms + getSmsData(cur);
                        setMessageStatusRead(cur.getInt(cur.getColumnIndexOrThrow("_id")));
                        hitung++;
                        if (hitung >= all) break;
                        else sms = sms + "selanjutnya, ";
                    }
                }
            }
            cur.close();
        }
        return sms;
    }

    /**
     * Works like getMessageAll, but only over unread inbox rows, with its own empty and intro
     * wording.
     */
    public static String getMessageUnread() {
        String sms;
//        Open the inbox URI
        if (SmartLightActivity.SmartLightAct.getApplicationContext().getContentResolver() == null)
            sms = "maaf kelihatannya ada masalah dengan perijinan," + SmartLightActivity.AssName + " tidak dapat membuka sms.";
        else {
            // Only rows with read = 0 are returned, so the count and the loop cover unread
            // messages alone.
            Cursor cur = SmartLightActivity.SmartLightAct.getApplicationContext().getContentResolver().query(SMS_INBOX, null, "read = 0", null, null);

            if (cur.getCount() <= 0)
                sms = SmartLightActivity.AssName + " tidak menemukan sms yang belum kamu baca.";
            else {
                int unread = cur.getCount();
                sms = SmartLightActivity.AssName + " akan bacakan " + unread + " sms yang belum kamu baca.\n";
                int hitung = 0;
                // The reading starts at the cursor's last row and then walks backwards with
                // moveToPrevious.
                cur.moveToLast();
                sms = sms + getSmsData(cur);
                setMessageStatusRead(cur.getInt(cur.getColumnIndexOrThrow("_id")));
                hitung++;
                // The limit is the unread count announced above, taken before any row is marked
                // read.
                if (hitung < unread) {
                    sms = sms + "selanjutnya, ";
                    while (cur.moveToPrevious()) {
                        sms = sms + getSmsData(cur);
                        setMessageStatusRead(cur.getInt(cur.getColumnIndexOrThrow("_id")));
                        hitung++;
                        if (hitung >= unread) break;
                        else sms = sms + "selanjutnya, ";
                    }
                }
            }
            cur.close();
        }
        return sms;
    }

    /**
     * Marks every inbox row that is still unread and whose address and body both equal the
     * arguments exactly. Duplicate messages that match all three conditions are all updated.
     */
    public static void markSmsAsRead(String from, String body) {
        String selection = "address = ? AND body = ? AND read = ?";
        String[] selectionArgs = new String[]{from, body, "0"};
        ContentValues values = new ContentValues();
        values.put("read", true); // Mark as read (1 for read, 0 for unread)
        SmartLightActivity.SmartLightAct.getApplicationContext().getContentResolver().update(SMS_INBOX, values, selection, selectionArgs);
    }

    /**
     * The id is an int joined into the selection, so the update touches at most the one inbox row
     * with that _id.
     */
    public static void setMessageStatusRead(int SmsMessageId) {
        ContentValues values = new ContentValues();
        values.put("read", true);
        SmartLightActivity.SmartLightAct.getApplicationContext().getContentResolver().update(SMS_INBOX, values, "_id=" + SmsMessageId, null);
    }

    /**
     * Builds an ACTION_CALL intent for "tel:" plus the number. It starts the intent only when
     * CALL_PHONE is granted; otherwise it speaks a failure sentence and places no call.
     */
    public static void makeCallByNum(String number) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + number));
        if (ActivityCompat.checkSelfPermission(SmartLightActivity.SmartLightAct, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            SmartLightActivity.Speak("Panggilan telepon gagal, ijin tidak diberikan.");
        } else {
            SmartLightActivity.SmartLightAct.startActivity(callIntent);
        }
    }

    /**
     * Inserts a contact as one batch. Operation 0 creates a raw contact with null account type and
     * name. Operations 1 and 2 add the display name and a mobile number. Both use
     * withValueBackReference(..., 0) to take the raw contact id produced by operation 0, so
     * operation 0 must stay first in the list.
     */
    public static boolean writeContact(String displayName, String number) {
        ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<>();

        // Add an operation to insert the raw contact
        contentProviderOperations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());

        // Add an operation to insert the contact's name
        contentProviderOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName).build());

        // Add an operation to insert the contact's phone number
        contentProviderOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0).withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number).withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());

        // Apply the batch of operations
        try {
            // Returns true only when applyBatch finishes. Either checked exception is printed and
            // leads to false at the end.
            SmartLightActivity.SmartLightAct.getApplicationContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, contentProviderOperations);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Counts rows of the Phone data table, which holds one row per stored number, so a contact
     * with two numbers counts twice.
     */
    public static int getAllContactsCount() {
        Cursor phones = SmartLightActivity.SmartLightAct.getApplicationContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

        int allcontactCount = phones.getCount();

        phones.close();

        return allcontactCount;
    }

    /**
     * Returns the display name of the first row whose normalized number equals the normalized
     * input. It returns "" when the phonebook is empty or nothing matches, and the input number
     * itself when there is no resolver. The cursor is closed on each path.
     */
    public static String getContactFixName(String number) {
        String number_reslt;
        if (SmartLightActivity.SmartLightAct.getApplicationContext().getContentResolver() == null) {
            number_reslt = number;
        } else {
            Cursor phones = SmartLightActivity.SmartLightAct.getApplicationContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            if (!phones.moveToFirst()) {
                phones.close();
                return "";
            }

//first check exact number
            number_reslt = getContactsNameByFixNumber(phones, number);
            // When the first row already matched, the loop is skipped and the name is returned
            // after the close below.
            if (number_reslt.equals("")) {
                while (phones.moveToNext()) {
                    number_reslt = getContactsNameByFixNumber(phones, number);
                    if (!number_reslt.equals("")) {
                        phones.close();
                        return number_reslt;
                    }
                }
                phones.close();
                return "";
            }
            phones.close();
        }
        return number_reslt;

    }

    /**
     * Despite its name, returns a sentence rather than a bare number. It collects a "Nama. …,
     * nomor telpon. …" line for every row whose display name contains the given words as a
     * consecutive run, counts them, and prefixes a request to say the name in full.
     */
    public static String getContactNumber(String name, boolean slow) {
        String number_reslt;

        if (SmartLightActivity.SmartLightAct.getApplicationContext().getContentResolver() == null) {
            number_reslt = "";
        } else {
            Cursor phones = SmartLightActivity.SmartLightAct.getApplicationContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            int Reslt_count = 0;
            // A fresh cursor sits before the first row, so moveToFirst must succeed before the
            // first row can be read.
            number_reslt = phones.moveToFirst() ? getContactsNumberByName(phones, name, slow) : "";
            if (!number_reslt.equals("")) {
                Reslt_count++;
            }
            while (phones.moveToNext()) {
                // A line already contained in the accumulated text is skipped, which drops
                // repeated name and number pairs. Only lines that are actually appended raise
                // Reslt_count.
                if (!getContactsNumberByName(phones, name, slow).equals("") && !number_reslt.contains(getContactsNumberByName(phones, name, slow))) {
                    number_reslt = number_reslt + getContactsNumberByName(phones, name, slow);
                    Reslt_count++;
                }
            }
            phones.close();
            if (!number_reslt.equals("")) {
                // The count in the prefix is the number of distinct lines appended, not the number
                // of rows scanned.
                number_reslt = "Ada " + Reslt_count + " nomor telpon yang terdapat nama " + name.toUpperCase() + ", kamu harus menyebutnya dengan lengkap.\n" + number_reslt;
            } else {
                number_reslt = "Maaf " + SmartLightActivity.AssName + " tidak tahu nomor telpon " + name.toUpperCase() + ".\n";
            }
        }
        return number_reslt;
    }

    /**
     * Returns the normalized number of the first row whose display name equals the name ignoring
     * case, or "" when there is none or the phonebook is empty.
     */
    public static String getContactFixNumber(String name) {
        String number_reslt;

        if (SmartLightActivity.SmartLightAct.getApplicationContext().getContentResolver() == null) {
            number_reslt = "";
        } else {
            Cursor phones = SmartLightActivity.SmartLightAct.getApplicationContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            if (!phones.moveToFirst()) {
                phones.close();
                return "";
            }

            number_reslt = getContactsNumberByFixName(phones, name);
            if (number_reslt.equals("")) {
                while (phones.moveToNext()) {
                    number_reslt = getContactsNumberByFixName(phones, name);
                    if (!number_reslt.equals("")) {
                        phones.close();
                        return number_reslt;
                    }
                }
                phones.close();
                return "";
            }

            phones.close();

        }
        return number_reslt;

    }

    /**
     * Works like getContactNumber, with a spoken message for an empty phonebook. The slow flag
     * spaces out the digits of each number and replaces the count prefix with a "repeat more
     * slowly" prefix.
     */
    public static String getContactByName(String name, boolean slow) {
        String number_reslt;

        if (SmartLightActivity.SmartLightAct.getApplicationContext().getContentResolver() == null) {
            number_reslt = "maaf kelihatannya ada masalah dengan perijinan," + SmartLightActivity.AssName + " tidak dapat membuka phonebook.";
        } else {
            Cursor phones = SmartLightActivity.SmartLightAct.getApplicationContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

            if (phones.getCount() <= 0) {
                phones.close();
                number_reslt = "Maaf Phonebook kamu kosong.";
            } else {

                int Reslt_count = 0;
//make sure at the beginning mark (first field on the phonebook)
                phones.moveToFirst();
                number_reslt = getContactsNameByName(phones, name, slow);
                if (!number_reslt.equals("")) {
                    Reslt_count++;
                }
                while (phones.moveToNext()) {
                    if (!getContactsNameByName(phones, name, slow).equals("") && !number_reslt.contains(getContactsNameByName(phones, name, slow))) {
                        number_reslt = number_reslt + getContactsNameByName(phones, name, slow);
                        Reslt_count++;
                    }
                }
                phones.close();
                if (!number_reslt.equals("")) {
                    // The count is only announced in the normal mode; slow mode uses its own
                    // prefix instead.
                    if (!slow)
                        number_reslt = SmartLightActivity.AssName + " menemukan " + Reslt_count + " nomor telpon dengan nama " + name.toUpperCase() + ".\n" + number_reslt;
                    else {
                        number_reslt = SmartLightActivity.AssName + " ulangi lagi dengan menyebutkan nomor telepon lebih lambat.\n" + number_reslt;
                    }
                } else
                    number_reslt = SmartLightActivity.AssName + " tidak menemukan satupun nomor telpon dengan nama " + name.toUpperCase() + ".\n";
            }
        }
        return number_reslt;
    }

    /**
     * Builds two tiers. Exact normalized matches collect bare display names joined by " atau ".
     * Partial matches, where the stored number contains the input, collect name and number lines
     * counted in Reslt_count. The spoken result prefers exact names, then the partial list, then a
     * not-found sentence.
     */
    public static String getContactByNumber(String number, boolean slow) {
        String name_reslt;
        String name_reslt_tmp;
        int Reslt_count = 0;

        if (SmartLightActivity.SmartLightAct.getApplicationContext().getContentResolver() == null) {
            name_reslt = "maaf kelihatannya ada masalah dengan perijinan," + SmartLightActivity.AssName + " tidak dapat membuka phonebook.";
        } else {
            Cursor phones = SmartLightActivity.SmartLightAct.getApplicationContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

            if (phones.getCount() <= 0) {
                phones.close();
                name_reslt = "Maaf Phonebook kamu kosong.";
            } else {
                phones.moveToFirst();
                name_reslt = getContactsNameByFixNumber(phones, number);
                // The first row is tested by both matchers, and its partial result is counted
                // independently of the exact one.
                name_reslt_tmp = getContactsNameByNum(phones, number, slow);
                if (!name_reslt_tmp.equals("")) Reslt_count++;
                while (phones.moveToNext()) {
                    // A row goes to the partial list only when it is not a new exact match
                    // (else-if). A name already present in the exact list is not appended twice.
                    if (!getContactsNameByFixNumber(phones, number).equals("") && !name_reslt.contains(getContactsNameByFixNumber(phones, number))) {
                        if (!name_reslt.equals("")) {
                            name_reslt += " atau ";
                        }
                        name_reslt += getContactsNameByFixNumber(phones, number);
                    } else if (!getContactsNameByNum(phones, number, slow).equals("") && !name_reslt_tmp.contains(getContactsNameByNum(phones, number, slow))) {
                        name_reslt_tmp = name_reslt_tmp + getContactsNameByNum(phones, number, slow);
                        Reslt_count++;
                    }
                }
                phones.close();
                // A number that does not start with '0' gets a space after each digit so it is
                // read digit by digit, e.g. "812" becomes "8 1 2 ". A number starting with '0' is
                // spoken as given.
                if (!"0".equals(String.valueOf(number.charAt(0)))) {
                    number = number.replaceAll("(\\d)", "$1 ");
                } //add space to read char by char
                // An exact match produces a direct "<number> is the number of <names>" sentence,
                // which is used ahead of any partial matches.
                if (!name_reslt.equals("")) name_reslt = number + " itu nomor telepon " + name_reslt;
                else if (!name_reslt_tmp.equals(""))
                    name_reslt = SmartLightActivity.AssName + " tidak tahu pasti nomor telpon siapa." + number + ", tetapi ada " + Reslt_count + " nomor yang mempunyai kemiripan.\n " + name_reslt_tmp;
                else name_reslt = "Maaf " + SmartLightActivity.AssName + " tidak tahu itu nomor telpon siapa." + number + ".\n";
            }
        }

        return name_reslt;

    }

    /**
     * Per-row matcher for lookups by name. When the row's display name contains the words of the
     * name as a consecutive run, it returns that row's name and number line; otherwise it returns
     * "".
     */
    public static String getContactsNameByName(Cursor phones, String name, boolean slow) {
        String name_reslt = "";
        if (SmartLightUtils.containsWordIgnoreCase(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)), name))
        {
            return getContactsName(phones) + getContactsNumber(phones, slow);
        }
        return name_reslt;
    }

    /**
     * Requires the whole display name to equal the name ignoring case, rather than contain it, and
     * returns the same name and number line format.
     */
    public static String getContactsNameByFixName(Cursor phones, String name, boolean slow) {
        String name_reslt = "";

        if (phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)).toLowerCase().equals(name.toLowerCase()))
        {
            return getContactsName(phones) + getContactsNumber(phones, slow);
        }
        return name_reslt;
    }

    /**
     * Returns the same name and number line as getContactsNameByName under the same word-run test.
     */
    public static String getContactsNumberByName(Cursor phones, String name, boolean slow) {
        String number_reslt = "";
        if (SmartLightUtils.containsWordIgnoreCase(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)), name))
        {
            return getContactsName(phones) + getContactsNumber(phones, slow);
        }
        return number_reslt;
    }

    /**
     * On an exact, case-insensitive name match, returns only the row's normalized number. For
     * example, "+62 812-345" becomes "0 812-345", then "0 812345", then "0812345".
     */
    public static String getContactsNumberByFixName(Cursor phones, String name) {
        String number_reslt = "";
        if (phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)).toLowerCase().equals(name.toLowerCase()))
        {
            return phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace("+62", "0").replace("-", "").replace(" ", "");
        }
        return number_reslt;
    }

    /**
     * Partial match: the normalized stored number must contain the normalized input, so the input
     * "812" matches the stored "0812-345".
     */
    public static String getContactsNameByNum(Cursor phones, String number, boolean slow) {
        String name_reslt = "";
        if (phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace("+62", "0").replace("-", "").replace(" ", "").contains(number.replace("+62", "0").replace("-", "").replace(" ", "")))
        {
                return getContactsName(phones) + getContactsNumber(phones, slow);
        }
        return name_reslt;
    }

    /**
     * Requires the two normalized numbers to be equal and returns only the raw display name,
     * without the "Nama." framing.
     */
    public static String getContactsNameByFixNumber(Cursor phones, String number) {
        String name_reslt = "";
        if (phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace("+62", "0").replace("-", "").replace(" ", "").equals(number.replace("+62", "0").replace("-", "").replace(" ", "")))
        {
            return phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        }

        return name_reslt;

    }

    /**
     * The leading "Nama. " and trailing ", " are joined directly with the output of
     * getContactsNumber by the callers.
     */
    public static String getContactsName(Cursor phones) {
        return "Nama. " + phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) + ", ";
    }

    /**
     * In slow mode each digit of the normalized number is followed by a space, e.g. "0812" becomes
     * "0 8 1 2 ". Each line ends with "\n" so that concatenated matches stay one per line.
     */
    public static String getContactsNumber(Cursor phones, boolean slow) {
        if (slow)
            return "nomor telpon. " + phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace("+62", "0").replace("-", "").replace(" ", "").replaceAll("(\\d)", "$1 ") + "\n";
        else
            return "nomor telpon. " + phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace("+62", "0").replace("-", "").replace(" ", "") + "\n";
    }

    public static String getSmsData(Cursor cur) {
        String msg = "";

        // The "date" column is parsed as epoch milliseconds and formatted twice, once as the date
        // and once as the time, then followed by the sender address and the body.
        msg = msg + "sms diterima pada " + millisToDate(Long.parseLong(cur.getString(cur.getColumnIndexOrThrow("date")))) + " pukul " + millisToTime(Long.parseLong(cur.getString(cur.getColumnIndexOrThrow("date")))) + " ," + "sms dari " + cur.getString(cur.getColumnIndexOrThrow("address")).toString() + ", isi sms, " + cur.getString(cur.getColumnIndexOrThrow("body")).toString() + "\n";
        return msg;
    }

    /**
     * Formats the instant as dd/MM/yyyy in the default time zone, e.g. 0 ms in UTC gives
     * "01/01/1970". The Calendar round trip keeps the same instant.
     */
    public static String millisToDate(long currentTime) {
        String finalDate;
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(currentTime);
        finalDate = df.format(calendar.getTime());
        return finalDate;
    }

    /**
     * 24-hour HH:mm in the default time zone, so a message at 1:05 PM gives "13:05".
     */
    public static String millisToTime(long currentTime) {
        String finalDate;
        DateFormat df = new SimpleDateFormat("HH:mm");
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(currentTime);
        finalDate = df.format(calendar.getTime());
        return finalDate;
    }
}
