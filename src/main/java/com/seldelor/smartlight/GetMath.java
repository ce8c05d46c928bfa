/*
 * Evaluates spoken arithmetic. getData waits until onParResult stops changing for onParResWaitDly
 * ms, or proceeds at once when the text holds a word from cmdListRes. It rewrites number and
 * operator words into symbols and walks the space-separated tokens with a two-state machine that
 * alternates between expecting a number and expecting an operator. This builds finalMathDataStr
 * for MathExpression and finalMathDataSpkStr for speech. An "=" token evaluates and speaks the
 * result; error 1 (too few numbers) or error 2 (operator out of place) is spoken instead.
 */
package com.seldelor.smartlight;

import android.util.Log;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

public class GetMath extends ClassCall { //Check math plus minus kali bagi

    /**
     * Each list is replaced by its operation symbol through SmartLightUtils.replaceWordArray in
     * getData.
     */
    private List<String> cmdListAdd = Arrays.asList( "ditambah", "tambah", "plus", "+" );
    private List<String> cmdListSub = Arrays.asList( "dikurangi", "kurangi", "kurang", "minus", "min", "-" );
    private List<String> cmdListMult = Arrays.asList( "dikalikan", "dikali", "kali", "*" );
    private List<String> cmdListDiv = Arrays.asList( "dibagi", "bagi", "per", ":", "/" );
    private List<String> cmdListPoint = Arrays.asList( "poin", "titik", "koma", "," );
    private List<String> cmdListPercent = Arrays.asList( "persen", "%" );
    /**
     * Any of these words makes getData evaluate at once instead of waiting for the text to settle.
     */
    private List<String> cmdListRes = Arrays.asList( "sama dengan", "jadi berapa", "berapa", "hasilnya", "hasil", "=" );

    @Override
    public void getData() {

        // Text that is still changing restarts the wait, unless it already contains a result word.
        if( !SmartLightActivity.onLastParResult.equals( SmartLightActivity.onParResult ) &&
            !SmartLightUtils.containsWordArrayIgnoreCase( SmartLightActivity.onParResult, cmdListRes ) ) {
            SmartLightActivity.onLastParResult = SmartLightActivity.onParResult;
            SmartLightActivity.lastParResMillis = System.currentTimeMillis();
        }
        else if( System.currentTimeMillis() > SmartLightActivity.lastParResMillis + SmartLightActivity.onParResWaitDly || SmartLightUtils.containsWordArrayIgnoreCase( SmartLightActivity.onParResult, cmdListRes ) ) {
            SmartLightActivity.playTone( 1000.0, 0.1f, 100);
            SmartLightActivity.classcall = null;//Stop listening
            SmartLightActivity.cmdParResltFound = true;
            if( SmartLightActivity.isSpeechRun ) SmartLightActivity.cancelSpeech();

            String Reslt = "";
            SmartLightActivity.finalMathResStr = "";
            SmartLightActivity.finalMathDataStr = "";
            SmartLightActivity.finalMathDataSpkStr = "";
            int Error = 0;
            int DigCnt = 0;

            // With an empty startOnParReslt, Reslt stays empty.
            if( !SmartLightActivity.startOnParReslt.isEmpty() ) Reslt = SmartLightActivity.onParResult.replaceFirst(SmartLightActivity.startOnParReslt +" ","").replaceFirst(SmartLightActivity.startOnParReslt,"");
            // Scale words become a power of ten on the number before them, e.g. "5 juta" becomes
            // "5e6" and "1,5 juta" "1,5e6". Longer forms with a leading space are replaced first.
            Reslt = Reslt.replace(" triliun", "e12").replace("triliun", "e12")
                    .replace(" miliar", "e9").replace("miliar", "e9").replace(" milyard", "e9").replace("milyard", "e9")
                    .replace(" juta", "e6").replace("juta", "e6").replace(" persen", "%");
            Reslt = SmartLightUtils.replaceWordArray( Reslt, cmdListPoint, "." );
            Reslt = SmartLightUtils.replaceWordArray( Reslt, cmdListAdd, "+" );
            Reslt = SmartLightUtils.replaceWordArray( Reslt, cmdListSub, "-" );
            Reslt = SmartLightUtils.replaceWordArray( Reslt, cmdListMult, "*" );
            Reslt = SmartLightUtils.replaceWordArray( Reslt, cmdListDiv, "/" );
            Reslt = SmartLightUtils.replaceWordArray( Reslt, cmdListRes, "=" );

            String[] res = Reslt.split(" ");
            if ( res != null && res.length > 0 ) {
                // MathOper is the state: "dig" expects a number and "oper" an operator. EmptyOper
                // joins two numbers said without an operator, e.g. tokens "2 3 =" build "2+3" and
                // give 5.
                String MathOper = "dig";
                String EmptyOper = "+";
                BigDecimal bTotal = BigDecimal.valueOf( 0 );
                String Rslt;
                int cntr;
                for( cntr = 0; cntr < res.length; cntr++ ) {
                    if( Error != 0 ) break;

                    Rslt = res[cntr];
                    // Tokens with "rp" lose it and every dot, so "rp10.000" becomes "10000" and
                    // the dots act as thousand separators, not decimals.
                    if( Rslt.contains( "rp" ) ) Rslt = Rslt.replace("rp","").replace(".","");

                    // getOperand returns "dig", "%" or the token itself, so operator symbols reach
                    // their case and other words match no case and are skipped.
                    switch( getOperand( Rslt ) ) {
                        case "dig":
                            if( MathOper.equals( "dig" ) ) {
                                SmartLightActivity.finalMathDataStr = SmartLightActivity.finalMathDataStr + Rslt;
                                SmartLightActivity.finalMathDataSpkStr = SmartLightActivity.finalMathDataSpkStr + Rslt;
                                MathOper = "oper";
                                DigCnt += 1;
                            }
                            else { //number without operator is added
                                SmartLightActivity.finalMathDataStr = SmartLightActivity.finalMathDataStr + EmptyOper + Rslt;
                                SmartLightActivity.finalMathDataSpkStr = SmartLightActivity.finalMathDataSpkStr + EmptyOper + Rslt;
                                DigCnt += 1;
                            }
                            break;
                        case "%":
                            // A percent counts only where a number is expected. It adds "X/100" to
                            // the expression and "X%" to the speech and counts as two numbers, so
                            // "50% =" alone evaluates 50/100 and speaks "0,5".
                            if( MathOper.equals( "dig" ) ) {
                                SmartLightActivity.finalMathDataStr = SmartLightActivity.finalMathDataStr + Rslt.replace( "%",
                                        "/100" ); //'X/100'
                                SmartLightActivity.finalMathDataSpkStr = SmartLightActivity.finalMathDataSpkStr + Rslt; //'X%'
                                MathOper = "oper";
                                DigCnt += 2;
                            }
                            break;
                        case "+":
                            // An operator is accepted only after a number; a leading or repeated
                            // operator sets error 2, and the loop stops at the next token.
                            if( MathOper.equals( "oper" ) ) {
                                SmartLightActivity.finalMathDataStr = SmartLightActivity.finalMathDataStr + "+";
                                SmartLightActivity.finalMathDataSpkStr = SmartLightActivity.finalMathDataSpkStr + "+";
                                MathOper = "dig";
                            }
                            else Error = 2;
                            break;
                        case "-":
                            if( MathOper.equals( "oper" ) ) {
                                SmartLightActivity.finalMathDataStr = SmartLightActivity.finalMathDataStr + "-";
                                SmartLightActivity.finalMathDataSpkStr = SmartLightActivity.finalMathDataSpkStr + "-";
                                MathOper = "dig";
                            }
                            else Error = 2;
                            break;
                        case "*":
                            if( MathOper.equals( "oper" ) ) {
                                SmartLightActivity.finalMathDataStr = SmartLightActivity.finalMathDataStr + "*";
                                SmartLightActivity.finalMathDataSpkStr = SmartLightActivity.finalMathDataSpkStr + "*";
                                MathOper = "dig";
                            }
                            else Error = 2;
                            break;
                        case "/":
                            if( MathOper.equals( "oper" ) ) {
                                SmartLightActivity.finalMathDataStr = SmartLightActivity.finalMathDataStr + "/";
                                SmartLightActivity.finalMathDataSpkStr = SmartLightActivity.finalMathDataSpkStr + "/";
                                MathOper = "dig";
                            }
                            else Error = 2;
                            break;
                        // "=" right after an operator gives error 1 with fewer than two numbers
                        // and otherwise 2, e.g. "2 + =" is error 1.
                        case "=":
                            if( MathOper.equals( "oper" ) ) {
                                // At least two numbers are needed, so "5 =" gives error 1.
                                if( DigCnt > 1 ) {
                                    MathExpression e = new MathExpression( SmartLightActivity.finalMathDataStr );
                                    // Evaluated with 10 significant digits; a result whose string
                                    // form contains "E" is spoken as its long value, dropping any
                                    // fraction, and the dot becomes a decimal comma.
                                    BigDecimal finalMathRes = e.setPrecision( 10 ).eval();
                                    if( String.valueOf( finalMathRes ).contains( "E" ) ) SmartLightActivity.finalMathResStr = String.valueOf( finalMathRes.longValue() );
                                    else
                                        SmartLightActivity.finalMathResStr = String.valueOf( finalMathRes );
                                    SmartLightActivity.finalMathResStr = SmartLightActivity.finalMathResStr.replace(".",",");
                                    SmartLightActivity.Speak( SmartLightActivity.finalMathResStr );
                                }
                                else Error = 1;
                            }
                            else
                            if( DigCnt < 2 ) Error = 1;
                            else Error = 2;
                            break;
                    }
                }
                // A result comes only from an "=" token, so text without one ends with error 1
                // even when it holds two numbers.
                if( Error == 0 && ( DigCnt < 2 || SmartLightActivity.finalMathResStr.isEmpty() ) ) Error = 1;
                // This overrides error 2, so "+ 3", with an operator before any number, is
                // reported as too few numbers.
                if( DigCnt == 0 ) Error = 1;
                Log.d("TEST", "HASIL:"+SmartLightActivity.finalMathDataStr+"="+SmartLightActivity.finalMathResStr);

            }
            else Error = 1;

            if( Error != 0 ) {
                switch( Error ) {
                    case 1:
                        SmartLightActivity.Speak("Sebutkan minimum dua angka yang akan dihitung.");
                        break;
                    case 2:
                        SmartLightActivity.Speak("Urutan operator yang kamu sebutkan salah.");
                        break;
                }
                // Only the expression is cleared on error; finalMathResStr and finalMathDataSpkStr
                // keep what was built.
                SmartLightActivity.finalMathDataStr = "";
            }

            SmartLightActivity.cmdParResltWait = false;
            SmartLightActivity.unknow = 0;
        }
        return;
    }

    /**
     * Classifies a token as "dig" for a number or "%" for a number with % anywhere in it, and
     * otherwise returns the token itself, e.g. "+" stays "+" and "abc" stays "abc".
     */
    private String getOperand ( String res ) {
        if ( MathExpression.isNumber( res ) ) {
            res = "dig";
        }
        else {
            if ( res.contains( "%" ) ) {
                if ( MathExpression.isNumber( res.replace( "%", "" ) ) ) {
                    res = "%";
                }
            }
        }
        return res;
    }

}//: class GetMath
