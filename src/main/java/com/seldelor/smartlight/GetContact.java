/*
 * Takes a spoken request to save a contact once onParResult has been stable for onParResWaitDly
 * ms. It stops listening and reads a name and a number into newContactName and newContactNumber.
 * If both are present, it asks for confirmation and sets commandProcess to "answer".
 */
package com.seldelor.smartlight;

public class GetContact extends ClassCall {

    @Override
    public void getData() {
        if( !SmartLightActivity.onLastParResult.equals( SmartLightActivity.onParResult ) ) {
            SmartLightActivity.onLastParResult = SmartLightActivity.onParResult;
            SmartLightActivity.lastParResMillis = System.currentTimeMillis();
        }
        else if( System.currentTimeMillis() > SmartLightActivity.lastParResMillis + SmartLightActivity.onParResWaitDly ) {
            SmartLightActivity.playTone( 1000.0, 0.1f, 100 );
            SmartLightActivity.classcall = null;//Stop listening
            SmartLightActivity.cmdParResltFound = true;
            if( SmartLightActivity.isSpeechRun ) SmartLightActivity.cancelSpeech();

            SmartLightActivity.newContactName = SmartLightActivity.getContactNameVal( SmartLightActivity.onParResult );
            SmartLightActivity.newContactNumber = SmartLightActivity.getSearchNumVal( SmartLightActivity.onParResult );
            // The number is checked before the name, so when both are missing only the number
            // prompt is spoken; neither error path changes commandProcess.
            if( SmartLightActivity.newContactNumber.equals( "" ) ) SmartLightActivity.Speak( "Kamu tidak menyebutkan nomor telepon, ulangi lagi dan sebutkan nomor telepon dengan jelas." );
            else if( SmartLightActivity.newContactName.equals( "" ) ) SmartLightActivity.Speak( "Kamu tidak menyebutkan nama, ulangi lagi dan sebutkan nama dengan jelas." );
            else {
                // The name is non-empty here, so substring(0, 1) cannot fail; e.g. "budi" becomes
                // "Budi".
                SmartLightActivity.newContactName = SmartLightActivity.newContactName.substring( 0, 1 ).toUpperCase() + SmartLightActivity.newContactName.substring( 1 ); //Capitalized first

                SmartLightActivity.Speak( "Apakah kamu ingin " + SmartLightActivity.AssName + " mengingat nomor telepon " + SmartLightActivity.newContactNumber + " dengan nama " + SmartLightActivity.newContactName + "?" );
                SmartLightActivity.commandProcess = "answer";
            }

            SmartLightActivity.cmdParResltWait = false;
            SmartLightActivity.unknow = 0;
        }
        return;
    }

}//: class GetContact
