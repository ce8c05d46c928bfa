/*
 * Waits until onParResult has stayed unchanged for onParResWaitDly ms, then stops listening and
 * removes the command prefix startOnParReslt from the text. It writes the remainder to the
 * clipboard and speaks whether anything was written.
 */
package com.seldelor.smartlight;

public class GetClipBoard extends ClassCall {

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

            String reslt = "";
            // The prefix is first removed together with a trailing space, then on its own;
            // replaceFirst treats it as a regular expression. An empty prefix leaves reslt empty,
            // so an empty string is written.
            if( !SmartLightActivity.startOnParReslt.isEmpty() ) reslt = SmartLightActivity.onParResult.replaceFirst(SmartLightActivity.startOnParReslt +" ","").replaceFirst(SmartLightActivity.startOnParReslt,"");
            SmartLightActivity.writeClipboard( "label", reslt );
            if( reslt.equals("") ) SmartLightActivity.Speak("Tidak ada yang bisa "+ SmartLightActivity.AssName+ " tulis, karena kamu tidak menyebutkan apa apa.");
            else SmartLightActivity.Speak(SmartLightActivity.AssName+ " sudah ketikan di clipboard, kamu tinggal tempel saja");

            SmartLightActivity.cmdParResltWait = false;
            SmartLightActivity.unknow = 0;
        }
        return;
    }

}//: class GetClipBoard
