/*
 * Handles a spoken call request once onParResult has stayed unchanged for onParResWaitDly ms. A
 * number longer than two characters is stored in lastCallNumber, matched to a contact name through
 * SmartLightPhoneAndMessage, and confirmed by a question, with commandProcess set to "answer".
 * Without such a number, a spoken name is looked up instead. When that lookup finds a number, a
 * call is requested at once through setReqCall; otherwise the lookup's text is spoken.
 */
package com.seldelor.smartlight;

public class GetPhone extends ClassCall {

    @Override
    public void getData() {
        if( !SmartLightActivity.onLastParResult.equals( SmartLightActivity.onParResult ) ) {
            SmartLightActivity.onLastParResult = SmartLightActivity.onParResult;
            SmartLightActivity.lastParResMillis = System.currentTimeMillis();
        }
        else if( System.currentTimeMillis() > SmartLightActivity.lastParResMillis + SmartLightActivity.onParResWaitDly ) {
            SmartLightActivity.playTone( 1000.0, 0.1f, 100);
            SmartLightActivity.classcall = null;//Stop listening
            SmartLightActivity.cmdParResltFound = true;
            if( SmartLightActivity.isSpeechRun ) SmartLightActivity.cancelSpeech();

            String number = SmartLightActivity.getSearchNumVal( SmartLightActivity.onParResult );
            // Both fields are cleared first, so values from an earlier request do not remain when
            // this one finds nothing.
            SmartLightActivity.lastCallNumber = "";
            SmartLightActivity.lastCallName = "";
            // Numbers of one or two characters fall through to the name lookup.
            if( number.length() > 2 ) {
                SmartLightActivity.lastCallNumber = number;
                String name = SmartLightPhoneAndMessage.getContactFixName( number );
                SmartLightActivity.lastCallName = name;

                if ( name.equals( "" ) ) {
                    SmartLightActivity.Speak( "apakah kamu ingin menghubungi nomor " + number + " ?" );
                } else
                    SmartLightActivity.Speak( "apakah kamu ingin menghubungi " + name.toUpperCase() + " dengan nomor " + number );
                SmartLightActivity.commandProcess = "answer";
            }
            else {
                if( !SmartLightActivity.getNameVal( SmartLightActivity.onParResult ).equals("") ) {
                    String name = SmartLightActivity.getNameVal( SmartLightActivity.onParResult );
                    // On this path only lastCallName is set; lastCallNumber stays empty even when
                    // a call is requested.
                    SmartLightActivity.lastCallName = name;
                    number = SmartLightPhoneAndMessage.getContactFixNumber(name);
                    if( !number.equals("") ) {
                        SmartLightActivity.Speak( SmartLightActivity.AssName + " akan menghubungi " + name.toUpperCase() + " dengan nomor " + number );
                        SmartLightActivity.setReqCall( number );
                    }
                    else SmartLightActivity.Speak( SmartLightPhoneAndMessage.getContactNumber( name, false ) );
                }
                else
                    SmartLightActivity.Speak( "Sebutkan nomor yang akan kamu hubungi." );
            }

            SmartLightActivity.cmdParResltWait = false;
            SmartLightActivity.unknow = 0;
        }
        return;
    }

}//: class GetPhone
