package ru.taldelin.iacp.is.iacpaas.utils.inforesourceimporter;

import org.antlr.runtime.BaseRecognizer;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.DFA;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;

public class InforesourceImporterLexer extends Lexer {
    public static final int EOF=-1;
    public static final int ALTERNATIVES=4;
    public static final int BLOB_VALUE=5;
    public static final int BOOL_VALUE=6;
    public static final int COLON=7;
    public static final int COMMENT=8;
    public static final int DATE_VALUE=9;
    public static final int DIGIT=10;
    public static final int DIRECT=11;
    public static final int EQ=12;
    public static final int GENERATED=13;
    public static final int ID=14;
    public static final int INFORESOURCE_CONCEPT_PATH_SEPARATOR=15;
    public static final int INT_VALUE=16;
    public static final int LBRACE=17;
    public static final int LETTER=18;
    public static final int LINK_ATTACH=19;
    public static final int LINK_GENERATE=20;
    public static final int LINK_PROXY=21;
    public static final int LSBRACKET=22;
    public static final int META_GENERATION=23;
    public static final int PATH_SEPARATOR=24;
    public static final int PUNCTUATION=25;
    public static final int RBRACE=26;
    public static final int REAL_VALUE=27;
    public static final int REL=28;
    public static final int REL_COPY=29;
    public static final int REL_COPY_MM=30;
    public static final int REL_EXACTLY_ONE=31;
    public static final int REL_EXACTLY_ONE_MM=32;
    public static final int REL_NOT_EMPTY_SEQ=33;
    public static final int REL_NOT_EMPTY_SEQ_MM=34;
    public static final int REL_NOT_EMPTY_SET=35;
    public static final int REL_NOT_EMPTY_SET_MM=36;
    public static final int REL_NOT_EMPTY_TUPLE=37;
    public static final int REL_NOT_EMPTY_TUPLE_MM=38;
    public static final int REL_PROXY=39;
    public static final int RSBRACKET=40;
    public static final int SEMICOLON=41;
    public static final int STAR=42;
    public static final int STRING_VALUE=43;
    public static final int TERM_SORT_BLOB=44;
    public static final int TERM_SORT_BOOL=45;
    public static final int TERM_SORT_DATE=46;
    public static final int TERM_SORT_INT=47;
    public static final int TERM_SORT_REAL=48;
    public static final int TERM_SORT_STR=49;
    public static final int WS=50;

    // delegates
    public Lexer[] getDelegates() {
        return new Lexer[] {};
    }

    public InforesourceImporterLexer() {} 
    public InforesourceImporterLexer(CharStream input) {
        this(input, new RecognizerSharedState());
    }
    public InforesourceImporterLexer(CharStream input, RecognizerSharedState state) {
        super(input,state);

    }
    public String getGrammarFileName() { return "ru/taldelin/iacp/is/iacpaas/utils/inforesourceimporter/InforesourceImporterLexer.g"; }

    // $ANTLR start "REL"
    public final void mREL() throws RecognitionException {
        try {
            int _type = REL;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match('~'); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "REL"

    // $ANTLR start "LINK_ATTACH"
    public final void mLINK_ATTACH() throws RecognitionException {
        try {
            int _type = LINK_ATTACH;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match("->"); 


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "LINK_ATTACH"

    // $ANTLR start "LINK_GENERATE"
    public final void mLINK_GENERATE() throws RecognitionException {
        try {
            int _type = LINK_GENERATE;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match("=>"); 


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "LINK_GENERATE"

    // $ANTLR start "LINK_PROXY"
    public final void mLINK_PROXY() throws RecognitionException {
        try {
            int _type = LINK_PROXY;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match("~>"); 


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "LINK_PROXY"

    // $ANTLR start "REL_COPY"
    public final void mREL_COPY() throws RecognitionException {
        try {
            int _type = REL_COPY;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match("copy"); 


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "REL_COPY"

    // $ANTLR start "REL_COPY_MM"
    public final void mREL_COPY_MM() throws RecognitionException {
        try {
            int _type = REL_COPY_MM;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match("copymm"); 


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "REL_COPY_MM"

    // $ANTLR start "REL_EXACTLY_ONE"
    public final void mREL_EXACTLY_ONE() throws RecognitionException {
        try {
            int _type = REL_EXACTLY_ONE;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match("one"); 


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "REL_EXACTLY_ONE"

    // $ANTLR start "REL_EXACTLY_ONE_MM"
    public final void mREL_EXACTLY_ONE_MM() throws RecognitionException {
        try {
            int _type = REL_EXACTLY_ONE_MM;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match("onemm"); 


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "REL_EXACTLY_ONE_MM"

    // $ANTLR start "REL_NOT_EMPTY_SET"
    public final void mREL_NOT_EMPTY_SET() throws RecognitionException {
        try {
            int _type = REL_NOT_EMPTY_SET;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match("set"); 


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "REL_NOT_EMPTY_SET"

    // $ANTLR start "REL_NOT_EMPTY_SET_MM"
    public final void mREL_NOT_EMPTY_SET_MM() throws RecognitionException {
        try {
            int _type = REL_NOT_EMPTY_SET_MM;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match("setmm"); 


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "REL_NOT_EMPTY_SET_MM"

    // $ANTLR start "REL_NOT_EMPTY_TUPLE"
    public final void mREL_NOT_EMPTY_TUPLE() throws RecognitionException {
        try {
            int _type = REL_NOT_EMPTY_TUPLE;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match("tuple"); 


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "REL_NOT_EMPTY_TUPLE"

    // $ANTLR start "REL_NOT_EMPTY_TUPLE_MM"
    public final void mREL_NOT_EMPTY_TUPLE_MM() throws RecognitionException {
        try {
            int _type = REL_NOT_EMPTY_TUPLE_MM;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match("tuplemm"); 


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "REL_NOT_EMPTY_TUPLE_MM"

    // $ANTLR start "REL_NOT_EMPTY_SEQ"
    public final void mREL_NOT_EMPTY_SEQ() throws RecognitionException {
        try {
            int _type = REL_NOT_EMPTY_SEQ;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match("seq"); 


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "REL_NOT_EMPTY_SEQ"

    // $ANTLR start "REL_NOT_EMPTY_SEQ_MM"
    public final void mREL_NOT_EMPTY_SEQ_MM() throws RecognitionException {
        try {
            int _type = REL_NOT_EMPTY_SEQ_MM;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match("seqmm"); 


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "REL_NOT_EMPTY_SEQ_MM"

    // $ANTLR start "REL_PROXY"
    public final void mREL_PROXY() throws RecognitionException {
        try {
            int _type = REL_PROXY;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match("proxy"); 


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "REL_PROXY"

    // $ANTLR start "ALTERNATIVES"
    public final void mALTERNATIVES() throws RecognitionException {
        try {
            int _type = ALTERNATIVES;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match("ALT"); 


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "ALTERNATIVES"

    // $ANTLR start "LBRACE"
    public final void mLBRACE() throws RecognitionException {
        try {
            int _type = LBRACE;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match('{'); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "LBRACE"

    // $ANTLR start "RBRACE"
    public final void mRBRACE() throws RecognitionException {
        try {
            int _type = RBRACE;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match('}'); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "RBRACE"

    // $ANTLR start "SEMICOLON"
    public final void mSEMICOLON() throws RecognitionException {
        try {
            int _type = SEMICOLON;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match(';'); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "SEMICOLON"

    // $ANTLR start "COLON"
    public final void mCOLON() throws RecognitionException {
        try {
            int _type = COLON;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match(':'); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "COLON"

    // $ANTLR start "LSBRACKET"
    public final void mLSBRACKET() throws RecognitionException {
        try {
            int _type = LSBRACKET;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match('['); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "LSBRACKET"

    // $ANTLR start "RSBRACKET"
    public final void mRSBRACKET() throws RecognitionException {
        try {
            int _type = RSBRACKET;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match(']'); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "RSBRACKET"

    // $ANTLR start "TERM_SORT_STR"
    public final void mTERM_SORT_STR() throws RecognitionException {
        try {
            int _type = TERM_SORT_STR;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match("str"); 


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "TERM_SORT_STR"

    // $ANTLR start "TERM_SORT_INT"
    public final void mTERM_SORT_INT() throws RecognitionException {
        try {
            int _type = TERM_SORT_INT;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match("int"); 


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "TERM_SORT_INT"

    // $ANTLR start "TERM_SORT_REAL"
    public final void mTERM_SORT_REAL() throws RecognitionException {
        try {
            int _type = TERM_SORT_REAL;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match("real"); 


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "TERM_SORT_REAL"

    // $ANTLR start "TERM_SORT_BOOL"
    public final void mTERM_SORT_BOOL() throws RecognitionException {
        try {
            int _type = TERM_SORT_BOOL;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match("bool"); 


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "TERM_SORT_BOOL"

    // $ANTLR start "TERM_SORT_DATE"
    public final void mTERM_SORT_DATE() throws RecognitionException {
        try {
            int _type = TERM_SORT_DATE;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match("date"); 


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "TERM_SORT_DATE"

    // $ANTLR start "TERM_SORT_BLOB"
    public final void mTERM_SORT_BLOB() throws RecognitionException {
        try {
            int _type = TERM_SORT_BLOB;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match("blob"); 


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "TERM_SORT_BLOB"

    // $ANTLR start "STAR"
    public final void mSTAR() throws RecognitionException {
        try {
            int _type = STAR;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match('*'); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "STAR"

    // $ANTLR start "GENERATED"
    public final void mGENERATED() throws RecognitionException {
        try {
            int _type = GENERATED;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match("<<<"); 


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "GENERATED"

    // $ANTLR start "EQ"
    public final void mEQ() throws RecognitionException {
        try {
            int _type = EQ;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match('='); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "EQ"

    // $ANTLR start "STRING_VALUE"
    public final void mSTRING_VALUE() throws RecognitionException {
        try {
            int _type = STRING_VALUE;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match('\"'); 

            // any characters except the double quote
            loop1:
            do {
                int alt1=2;
                int LA1_0 = input.LA(1);

                if ( ((LA1_0>='\u0000' && LA1_0<='!')||(LA1_0>='#' && LA1_0<='\uFFFF')) ) {
                    alt1=1;
                }


                switch (alt1) {
            	case 1 :
            	    {
            	    if ( (input.LA(1)>='\u0000' && input.LA(1)<='!')||(input.LA(1)>='#' && input.LA(1)<='\uFFFF') ) {
            	        input.consume();
            	    }
            	    else {
            	        MismatchedSetException mse = new MismatchedSetException(null,input);
            	        recover(mse);
            	        throw mse;}


            	    }
            	    break;

            	default :
            	    break loop1;
                }
            } while (true);


            match('\"'); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "STRING_VALUE"

    // $ANTLR start "INT_VALUE"
    public final void mINT_VALUE() throws RecognitionException {
        try {
            int _type = INT_VALUE;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            // optional leading minus
            int alt2=2;
            int LA2_0 = input.LA(1);

            if ( (LA2_0=='-') ) {
                alt2=1;
            }
            switch (alt2) {
                case 1 :
                    {
                    match('-'); 

                    }
                    break;

            }


            int cnt3=0;
            loop3:
            do {
                int alt3=2;
                int LA3_0 = input.LA(1);

                if ( ((LA3_0>='0' && LA3_0<='9')) ) {
                    alt3=1;
                }


                switch (alt3) {
            	case 1 :
            	    {
            	    mDIGIT(); 


            	    }
            	    break;

            	default :
            	    if ( cnt3 >= 1 ) break loop3;
                        EarlyExitException eee =
                            new EarlyExitException(3, input);
                        throw eee;
                }
                cnt3++;
            } while (true);


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "INT_VALUE"

    // $ANTLR start "REAL_VALUE"
    public final void mREAL_VALUE() throws RecognitionException {
        try {
            int _type = REAL_VALUE;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            // optional leading minus
            int alt4=2;
            int LA4_0 = input.LA(1);

            if ( (LA4_0=='-') ) {
                alt4=1;
            }
            switch (alt4) {
                case 1 :
                    {
                    match('-'); 

                    }
                    break;

            }


            int cnt5=0;
            loop5:
            do {
                int alt5=2;
                int LA5_0 = input.LA(1);

                if ( ((LA5_0>='0' && LA5_0<='9')) ) {
                    alt5=1;
                }


                switch (alt5) {
            	case 1 :
            	    {
            	    mDIGIT(); 


            	    }
            	    break;

            	default :
            	    if ( cnt5 >= 1 ) break loop5;
                        EarlyExitException eee =
                            new EarlyExitException(5, input);
                        throw eee;
                }
                cnt5++;
            } while (true);


            match('.'); 

            int cnt6=0;
            loop6:
            do {
                int alt6=2;
                int LA6_0 = input.LA(1);

                if ( ((LA6_0>='0' && LA6_0<='9')) ) {
                    alt6=1;
                }


                switch (alt6) {
            	case 1 :
            	    {
            	    mDIGIT(); 


            	    }
            	    break;

            	default :
            	    if ( cnt6 >= 1 ) break loop6;
                        EarlyExitException eee =
                            new EarlyExitException(6, input);
                        throw eee;
                }
                cnt6++;
            } while (true);


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "REAL_VALUE"

    // $ANTLR start "BOOL_VALUE"
    public final void mBOOL_VALUE() throws RecognitionException {
        try {
            int _type = BOOL_VALUE;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            int alt7=4;
            switch ( input.LA(1) ) {
            case 't':
                {
                alt7=1;
                }
                break;
            case 'T':
                {
                alt7=2;
                }
                break;
            case 'f':
                {
                alt7=3;
                }
                break;
            case 'F':
                {
                alt7=4;
                }
                break;
            default:
                NoViableAltException nvae =
                    new NoViableAltException("", 7, 0, input);

                throw nvae;

            }

            switch (alt7) {
                case 1 :
                    {
                    match("true"); 


                    }
                    break;
                case 2 :
                    {
                    match("TRUE"); 


                    }
                    break;
                case 3 :
                    {
                    match("false"); 


                    }
                    break;
                case 4 :
                    {
                    match("FALSE"); 


                    }
                    break;

            }
            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "BOOL_VALUE"

    // $ANTLR start "DATE_VALUE"
    public final void mDATE_VALUE() throws RecognitionException {
        try {
            int _type = DATE_VALUE;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            // dd.MM.yyyy-HH:mm:ss.SSS
            {
            mDIGIT(); 


            mDIGIT(); 


            match('.'); 

            mDIGIT(); 


            mDIGIT(); 


            match('.'); 

            mDIGIT(); 


            mDIGIT(); 


            mDIGIT(); 


            mDIGIT(); 


            match('-'); 

            mDIGIT(); 


            mDIGIT(); 


            match(':'); 

            mDIGIT(); 


            mDIGIT(); 


            match(':'); 

            mDIGIT(); 


            mDIGIT(); 


            match('.'); 

            mDIGIT(); 


            mDIGIT(); 


            mDIGIT(); 


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "DATE_VALUE"

    // $ANTLR start "BLOB_VALUE"
    public final void mBLOB_VALUE() throws RecognitionException {
        try {
            int _type = BLOB_VALUE;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match('\''); 

            // any characters except the single quote
            loop8:
            do {
                int alt8=2;
                int LA8_0 = input.LA(1);

                if ( ((LA8_0>='\u0000' && LA8_0<='&')||(LA8_0>='(' && LA8_0<='\uFFFF')) ) {
                    alt8=1;
                }


                switch (alt8) {
            	case 1 :
            	    {
            	    if ( (input.LA(1)>='\u0000' && input.LA(1)<='&')||(input.LA(1)>='(' && input.LA(1)<='\uFFFF') ) {
            	        input.consume();
            	    }
            	    else {
            	        MismatchedSetException mse = new MismatchedSetException(null,input);
            	        recover(mse);
            	        throw mse;}


            	    }
            	    break;

            	default :
            	    break loop8;
                }
            } while (true);


            match('\''); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "BLOB_VALUE"

    // $ANTLR start "WS"
    public final void mWS() throws RecognitionException {
        try {
            int _type = WS;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            int cnt9=0;
            loop9:
            do {
                int alt9=2;
                int LA9_0 = input.LA(1);

                if ( ((LA9_0>='\t' && LA9_0<='\n')||LA9_0=='\r'||LA9_0==' ') ) {
                    alt9=1;
                }


                switch (alt9) {
            	case 1 :
            	    {
            	    if ( (input.LA(1)>='\t' && input.LA(1)<='\n')||input.LA(1)=='\r'||input.LA(1)==' ' ) {
            	        input.consume();
            	    }
            	    else {
            	        MismatchedSetException mse = new MismatchedSetException(null,input);
            	        recover(mse);
            	        throw mse;}


            	    }
            	    break;

            	default :
            	    if ( cnt9 >= 1 ) break loop9;
                        EarlyExitException eee =
                            new EarlyExitException(9, input);
                        throw eee;
                }
                cnt9++;
            } while (true);


            // hidden channel
            _channel=99; 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "WS"

    // $ANTLR start "PATH_SEPARATOR"
    public final void mPATH_SEPARATOR() throws RecognitionException {
        try {
            int _type = PATH_SEPARATOR;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match('/'); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "PATH_SEPARATOR"

    // $ANTLR start "INFORESOURCE_CONCEPT_PATH_SEPARATOR"
    public final void mINFORESOURCE_CONCEPT_PATH_SEPARATOR() throws RecognitionException {
        try {
            int _type = INFORESOURCE_CONCEPT_PATH_SEPARATOR;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match('$'); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "INFORESOURCE_CONCEPT_PATH_SEPARATOR"

    // $ANTLR start "META_GENERATION"
    public final void mMETA_GENERATION() throws RecognitionException {
        try {
            int _type = META_GENERATION;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match('!'); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "META_GENERATION"

    // $ANTLR start "DIRECT"
    public final void mDIRECT() throws RecognitionException {
        try {
            int _type = DIRECT;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match("direct"); 


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "DIRECT"

    // $ANTLR start "COMMENT"
    public final void mCOMMENT() throws RecognitionException {
        try {
            int _type = COMMENT;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match('#'); 

            // everything up to the end of line
            loop10:
            do {
                int alt10=2;
                int LA10_0 = input.LA(1);

                if ( (LA10_0=='\n') ) {
                    alt10=2;
                }
                else if ( ((LA10_0>='\u0000' && LA10_0<='\t')||(LA10_0>='\u000B' && LA10_0<='\uFFFF')) ) {
                    alt10=1;
                }


                switch (alt10) {
            	case 1 :
            	    {
            	    matchAny(); 

            	    }
            	    break;

            	default :
            	    break loop10;
                }
            } while (true);


            match('\n'); 

            // hidden channel
            _channel=99; 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "COMMENT"

    // $ANTLR start "LETTER"
    public final void mLETTER() throws RecognitionException {
        try {
            {
            if ( (input.LA(1)>='A' && input.LA(1)<='Z')||(input.LA(1)>='a' && input.LA(1)<='z')||input.LA(1)==1025||(input.LA(1)>='\u0410' && input.LA(1)<='\u0451') ) {
                input.consume();
            }
            else {
                MismatchedSetException mse = new MismatchedSetException(null,input);
                recover(mse);
                throw mse;}


            }

        }
        finally {
        }
    }
    // $ANTLR end "LETTER"

    // $ANTLR start "DIGIT"
    public final void mDIGIT() throws RecognitionException {
        try {
            {
            if ( (input.LA(1)>='0' && input.LA(1)<='9') ) {
                input.consume();
            }
            else {
                MismatchedSetException mse = new MismatchedSetException(null,input);
                recover(mse);
                throw mse;}


            }

        }
        finally {
        }
    }
    // $ANTLR end "DIGIT"

    // $ANTLR start "PUNCTUATION"
    public final void mPUNCTUATION() throws RecognitionException {
        try {
            {
            if ( (input.LA(1)>='!' && input.LA(1)<='\"')||(input.LA(1)>='%' && input.LA(1)<=')')||(input.LA(1)>='+' && input.LA(1)<='.')||(input.LA(1)>='?' && input.LA(1)<='@')||(input.LA(1)>='^' && input.LA(1)<='_')||input.LA(1)==8470 ) {
                input.consume();
            }
            else {
                MismatchedSetException mse = new MismatchedSetException(null,input);
                recover(mse);
                throw mse;}


            }

        }
        finally {
        }
    }
    // $ANTLR end "PUNCTUATION"

    // $ANTLR start "ID"
    public final void mID() throws RecognitionException {
        try {
            int _type = ID;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            // one or more letters, digits or punctuation characters
            int cnt11=0;
            loop11:
            do {
                int alt11=2;
                int LA11_0 = input.LA(1);

                if ( ((LA11_0>='!' && LA11_0<='\"')||(LA11_0>='%' && LA11_0<=')')||(LA11_0>='+' && LA11_0<='.')||(LA11_0>='0' && LA11_0<='9')||(LA11_0>='?' && LA11_0<='Z')||(LA11_0>='^' && LA11_0<='_')||(LA11_0>='a' && LA11_0<='z')||LA11_0=='\u0401'||(LA11_0>='\u0410' && LA11_0<='\u0451')||LA11_0=='\u2116') ) {
                    alt11=1;
                }


                switch (alt11) {
            	case 1 :
            	    {
            	    if ( (input.LA(1)>='!' && input.LA(1)<='\"')||(input.LA(1)>='%' && input.LA(1)<=')')||(input.LA(1)>='+' && input.LA(1)<='.')||(input.LA(1)>='0' && input.LA(1)<='9')||(input.LA(1)>='?' && input.LA(1)<='Z')||(input.LA(1)>='^' && input.LA(1)<='_')||(input.LA(1)>='a' && input.LA(1)<='z')||input.LA(1)=='\u0401'||(input.LA(1)>='\u0410' && input.LA(1)<='\u0451')||input.LA(1)=='\u2116' ) {
            	        input.consume();
            	    }
            	    else {
            	        MismatchedSetException mse = new MismatchedSetException(null,input);
            	        recover(mse);
            	        throw mse;}


            	    }
            	    break;

            	default :
            	    if ( cnt11 >= 1 ) break loop11;
                        EarlyExitException eee =
                            new EarlyExitException(11, input);
                        throw eee;
                }
                cnt11++;
            } while (true);


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "ID"

    public void mTokens() throws RecognitionException {
        int alt12=44;
        alt12 = dfa12.predict(input);
        switch (alt12) {
            case 1 :
                {
                mREL(); 


                }
                break;
            case 2 :
                {
                mLINK_ATTACH(); 


                }
                break;
            case 3 :
                {
                mLINK_GENERATE(); 


                }
                break;
            case 4 :
                {
                mLINK_PROXY(); 


                }
                break;
            case 5 :
                {
                mREL_COPY(); 


                }
                break;
            case 6 :
                {
                mREL_COPY_MM(); 


                }
                break;
            case 7 :
                {
                mREL_EXACTLY_ONE(); 


                }
                break;
            case 8 :
                {
                mREL_EXACTLY_ONE_MM(); 


                }
                break;
            case 9 :
                {
                mREL_NOT_EMPTY_SET(); 


                }
                break;
            case 10 :
                {
                mREL_NOT_EMPTY_SET_MM(); 


                }
                break;
            case 11 :
                {
                mREL_NOT_EMPTY_TUPLE(); 


                }
                break;
            case 12 :
                {
                mREL_NOT_EMPTY_TUPLE_MM(); 


                }
                break;
            case 13 :
                {
                mREL_NOT_EMPTY_SEQ(); 


                }
                break;
            case 14 :
                {
                mREL_NOT_EMPTY_SEQ_MM(); 


                }
                break;
            case 15 :
                {
                mREL_PROXY(); 


                }
                break;
            case 16 :
                {
                mALTERNATIVES(); 


                }
                break;
            case 17 :
                {
                mLBRACE(); 


                }
                break;
            case 18 :
                {
                mRBRACE(); 


                }
                break;
            case 19 :
                {
                mSEMICOLON(); 


                }
                break;
            case 20 :
                {
                mCOLON(); 


                }
                break;
            case 21 :
                {
                mLSBRACKET(); 


                }
                break;
            case 22 :
                {
                mRSBRACKET(); 


                }
                break;
            case 23 :
                {
                mTERM_SORT_STR(); 


                }
                break;
            case 24 :
                {
                mTERM_SORT_INT(); 


                }
                break;
            case 25 :
                {
                mTERM_SORT_REAL(); 


                }
                break;
            case 26 :
                {
                mTERM_SORT_BOOL(); 


                }
                break;
            case 27 :
                {
                mTERM_SORT_DATE(); 


                }
                break;
            case 28 :
                {
                mTERM_SORT_BLOB(); 


                }
                break;
            case 29 :
                {
                mSTAR(); 


                }
                break;
            case 30 :
                {
                mGENERATED(); 


                }
                break;
            case 31 :
                {
                mEQ(); 


                }
                break;
            case 32 :
                {
                mSTRING_VALUE(); 


                }
                break;
            case 33 :
                {
                mINT_VALUE(); 


                }
                break;
            case 34 :
                {
                mREAL_VALUE(); 


                }
                break;
            case 35 :
                {
                mBOOL_VALUE(); 


                }
                break;
            case 36 :
                {
                mDATE_VALUE(); 


                }
                break;
            case 37 :
                {
                mBLOB_VALUE(); 


                }
                break;
            case 38 :
                {
                mWS(); 


                }
                break;
            case 39 :
                {
                mPATH_SEPARATOR(); 


                }
                break;
            case 40 :
                {
                mINFORESOURCE_CONCEPT_PATH_SEPARATOR(); 


                }
                break;
            case 41 :
                {
                mMETA_GENERATION(); 


                }
                break;
            case 42 :
                {
                mDIRECT(); 


                }
                break;
            case 43 :
                {
                mCOMMENT(); 


                }
                break;
            case 44 :
                {
                mID(); 


                }
                break;

        }

    }


    protected DFA12 dfa12 = new DFA12(this);
    static final String DFA12_eotS =
        "\u0001\uffff\u0001#\u0001!\u0001'\u0006!\u0006\uffff\u0004!\u0002\uffff\u0001!\u0001:\u0004!\u0003\uffff\u0001B\u0005\uffff\u0001:\u0002\uffff\u000f!\u00018\u0001\uffff\u0001:\u0001\uffff\u0005!\u0001A\u0002\uffff\u0001!\u0001Y\u0001[\u0001]\u0001^\u0003!\u0001b\u0001c\u0006!\u0001j\u0003!\u0001o\u0001!\u0001\uffff\u0001!\u0001\uffff\u0001!\u0002\uffff\u0001!\u0001t\u0001!\u0002\uffff\u0001v\u0001w\u0001x\u0001y\u0001!\u0001j\u0001\uffff\u0001t\u0003!\u0001\uffff\u0001\u007f\u0001\u0080\u0001\u0081\u0001\u0083\u0001\uffff\u0001\u0084\u0004\uffff\u0001!\u0001j\u0002t\u0001\u0087\u0003\uffff\u0001!\u0002\uffff\u0001\u0089\u0001!\u0001\uffff\u0001\u008b\u0001\uffff\u0001!\u0001\uffff\u0006!\u0001\uffff";
    static final String DFA12_eofS =
        "\u0093\uffff";
    static final String DFA12_minS =
        "\u0001\t\u0001>\u00010\u0001>\u0001o\u0001n\u0001e\u0002r\u0001L\u0006\uffff\u0001n\u0001e\u0001l\u0001a\u0002\uffff\u0001\0\u0001!\u0001R\u0001a\u0001A\u0001\0\u0003\uffff\u0001!\u0005\uffff\u0001!\u0002\uffff\u0001p\u0001e\u0001q\u0001r\u0001p\u0001u\u0001o\u0001T\u0001t\u0001a\u0002o\u0001t\u0001r\u0001\0\u0001!\u0001\uffff\u0001!\u0001\uffff\u00010\u0001U\u0001l\u0001L\u0001\0\u0001!\u0002\uffff\u0001y\u0004!\u0001l\u0001e\u0001x\u0002!\u0002l\u0001b\u0002e\u00010\u0001!\u0001E\u0001s\u0001S\u0001!\u0001m\u0001\uffff\u0001m\u0001\uffff\u0001m\u0002\uffff\u0001e\u0001!\u0001y\u0002\uffff\u0004!\u0001c\u0001!\u0001\uffff\u0001!\u0001e\u0001E\u0001m\u0001\uffff\u0004!\u0001\uffff\u0001!\u0004\uffff\u0001t\u0004!\u0003\uffff\u0001m\u0002\uffff\u0001!\u00010\u0001\uffff\u0001!\u0001\uffff\u00010\u0001\uffff\u00020\u0001-\u00020\u0001:\u0001\uffff";
    static final String DFA12_maxS =
        "\u0001\u2116\u0003>\u0001o\u0001n\u0001t\u0001u\u0001r\u0001L\u0006\uffff\u0001n\u0001e\u0001o\u0001i\u0002\uffff\u0001\uffff\u0001\u2116\u0001R\u0001a\u0001A\u0001\uffff\u0003\uffff\u0001\u2116\u0005\uffff\u0001\u2116\u0002\uffff\u0001p\u0001e\u0001t\u0001r\u0001p\u0001u\u0001o\u0001T\u0001t\u0001a\u0002o\u0001t\u0001r\u0001\uffff\u0001\u2116\u0001\uffff\u0001\u2116\u0001\uffff\u00019\u0001U\u0001l\u0001L\u0001\uffff\u0001\u2116\u0002\uffff\u0001y\u0004\u2116\u0001l\u0001e\u0001x\u0002\u2116\u0002l\u0001b\u0002e\u00019\u0001\u2116\u0001E\u0001s\u0001S\u0001\u2116\u0001m\u0001\uffff\u0001m\u0001\uffff\u0001m\u0002\uffff\u0001e\u0001\u2116\u0001y\u0002\uffff\u0004\u2116\u0001c\u0001\u2116\u0001\uffff\u0001\u2116\u0001e\u0001E\u0001m\u0001\uffff\u0004\u2116\u0001\uffff\u0001\u2116\u0004\uffff\u0001t\u0004\u2116\u0003\uffff\u0001m\u0002\uffff\u0001\u2116\u00019\u0001\uffff\u0001\u2116\u0001\uffff\u00019\u0001\uffff\u00029\u0001-\u00029\u0001:\u0001\uffff";
    static final String DFA12_acceptS =
        "\n\uffff\u0001\u0011\u0001\u0012\u0001\u0013\u0001\u0014\u0001\u0015\u0001\u0016\u0004\uffff\u0001\u001d\u0001\u001e\u0006\uffff\u0001&\u0001'\u0001(\u0001\uffff\u0001+\u0001,\u0001\u0004\u0001\u0001\u0001\u0002\u0001\uffff\u0001\u0003\u0001\u001f\u0010\uffff\u0001 \u0001\uffff\u0001!\u0006\uffff\u0001%\u0001)\u0016\uffff\u0001\u0007\u0001\uffff\u0001\t\u0001\uffff\u0001\r\u0001\u0017\u0003\uffff\u0001\u0010\u0001\u0018\u0006\uffff\u0001\"\u0004\uffff\u0001\u0005\u0004\uffff\u0001#\u0001\uffff\u0001\u0019\u0001\u001a\u0001\u001c\u0001\u001b\u0005\uffff\u0001\b\u0001\n\u0001\u000e\u0001\uffff\u0001\u000b\u0001\u000f\u0002\uffff\u0001\u0006\u0001\uffff\u0001*\u0001\uffff\u0001\f\u0006\uffff\u0001$";
    static final String DFA12_specialS =
        "\u0016\uffff\u0001\u0002\u0004\uffff\u0001\u0003\u001a\uffff\u0001\u0001\b\uffff\u0001\0S\uffff}>";
    static final String[] DFA12_transitionS = {
            "\u0002\u001c\u0002\uffff\u0001\u001c\u0012\uffff\u0001\u001c\u0001\u001f\u0001\u0016\u0001 \u0001\u001e\u0002!\u0001\u001b\u0002!\u0001\u0014\u0002!\u0001\u0002\u0001!\u0001\u001d\n\u0017\u0001\r\u0001\f\u0001\u0015\u0001\u0003\u0001\uffff\u0002!\u0001\t\u0004!\u0001\u001a\r!\u0001\u0018\u0006!\u0001\u000e\u0001\uffff\u0001\u000f\u0002!\u0001\uffff\u0001!\u0001\u0012\u0001\u0004\u0001\u0013\u0001!\u0001\u0019\u0002!\u0001\u0010\u0005!\u0001\u0005\u0001\b\u0001!\u0001\u0011\u0001\u0006\u0001\u0007\u0006!\u0001\n\u0001\uffff\u0001\u000b\u0001\u0001\u0382\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "\u0001\"",
            "\n%\u0004\uffff\u0001$",
            "\u0001&",
            "\u0001(",
            "\u0001)",
            "\u0001*\u000e\uffff\u0001+",
            "\u0001-\u0002\uffff\u0001,",
            "\u0001.",
            "\u0001/",
            "",
            "",
            "",
            "",
            "",
            "",
            "\u00010",
            "\u00011",
            "\u00013\u0002\uffff\u00012",
            "\u00014\u0007\uffff\u00015",
            "",
            "",
            "!8\u00016\u00017\u00028\u00056\u00018\u00046\u00018\n6\u00058\u001c6\u00038\u00026\u00018\u001a6\u03868\u00016\u000e8B6\u1cc48\u00016\udee98",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0003!\u0001;\u0001\uffff\n9\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\u001a!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "\u0001<",
            "\u0001=",
            "\u0001>",
            "!A\u0002?\u0002A\u0002?\u0001@\u0002?\u0001A\u0004?\u0001A\n?\u0005A\u001c?\u0003A\u0002?\u0001A\u001a?\u0386A\u0001?\u000eAB?\u1cc4A\u0001?\udee9A",
            "",
            "",
            "",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0004!\u0001\uffff\n!\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\u001a!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "",
            "",
            "",
            "",
            "",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0003!\u0001;\u0001\uffff\n%\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\u001a!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "",
            "",
            "\u0001C",
            "\u0001D",
            "\u0001F\u0002\uffff\u0001E",
            "\u0001G",
            "\u0001H",
            "\u0001I",
            "\u0001J",
            "\u0001K",
            "\u0001L",
            "\u0001M",
            "\u0001N",
            "\u0001O",
            "\u0001P",
            "\u0001Q",
            "!8\u00016\u00017\u00028\u00056\u00018\u00046\u00018\n6\u00058\u001c6\u00038\u00026\u00018\u001a6\u03868\u00016\u000e8B6\u1cc48\u00016\udee98",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0004!\u0001\uffff\n!\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\u001a!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0003!\u0001R\u0001\uffff\n%\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\u001a!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "",
            "\nS",
            "\u0001T",
            "\u0001U",
            "\u0001V",
            "!A\u0002?\u0002A\u0002?\u0001@\u0002?\u0001A\u0004?\u0001A\n?\u0005A\u001c?\u0003A\u0002?\u0001A\u001a?\u0386A\u0001?\u000eAB?\u1cc4A\u0001?\udee9A",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0004!\u0001\uffff\n!\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\u001a!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "",
            "",
            "\u0001W",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0004!\u0001\uffff\n!\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\f!\u0001X\r!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0004!\u0001\uffff\n!\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\f!\u0001Z\r!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0004!\u0001\uffff\n!\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\f!\u0001\\\r!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0004!\u0001\uffff\n!\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\u001a!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "\u0001_",
            "\u0001`",
            "\u0001a",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0004!\u0001\uffff\n!\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\u001a!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0004!\u0001\uffff\n!\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\u001a!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "\u0001d",
            "\u0001e",
            "\u0001f",
            "\u0001g",
            "\u0001h",
            "\ni",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0004!\u0001\uffff\nS\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\u001a!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "\u0001k",
            "\u0001l",
            "\u0001m",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0004!\u0001\uffff\n!\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\f!\u0001n\r!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "\u0001p",
            "",
            "\u0001q",
            "",
            "\u0001r",
            "",
            "",
            "\u0001s",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0004!\u0001\uffff\n!\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\u001a!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "\u0001u",
            "",
            "",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0004!\u0001\uffff\n!\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\u001a!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0004!\u0001\uffff\n!\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\u001a!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0004!\u0001\uffff\n!\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\u001a!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0004!\u0001\uffff\n!\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\u001a!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "\u0001z",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0004!\u0001\uffff\n{\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\u001a!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0004!\u0001\uffff\n!\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\u001a!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "\u0001|",
            "\u0001}",
            "\u0001~",
            "",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0004!\u0001\uffff\n!\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\u001a!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0004!\u0001\uffff\n!\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\u001a!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0004!\u0001\uffff\n!\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\u001a!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0004!\u0001\uffff\n!\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\f!\u0001\u0082\r!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0004!\u0001\uffff\n!\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\u001a!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "",
            "",
            "",
            "",
            "\u0001\u0085",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0003!\u0001\u0086\u0001\uffff\nS\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\u001a!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0004!\u0001\uffff\n!\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\u001a!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0004!\u0001\uffff\n!\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\u001a!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0004!\u0001\uffff\n!\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\u001a!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "",
            "",
            "",
            "\u0001\u0088",
            "",
            "",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0004!\u0001\uffff\n!\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\u001a!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "\n\u008a",
            "",
            "\u0002!\u0002\uffff\u0005!\u0001\uffff\u0004!\u0001\uffff\n!\u0005\uffff\u001c!\u0003\uffff\u0002!\u0001\uffff\u001a!\u0386\uffff\u0001!\u000e\uffffB!\u1cc4\uffff\u0001!",
            "",
            "\n\u008c",
            "",
            "\n\u008d",
            "\n\u008e",
            "\u0001\u008f",
            "\n\u0090",
            "\n\u0091",
            "\u0001\u0092",
            ""
    };

    static final short[] DFA12_eot = DFA.unpackEncodedString(DFA12_eotS);
    static final short[] DFA12_eof = DFA.unpackEncodedString(DFA12_eofS);
    static final char[] DFA12_min = DFA.unpackEncodedStringToUnsignedChars(DFA12_minS);
    static final char[] DFA12_max = DFA.unpackEncodedStringToUnsignedChars(DFA12_maxS);
    static final short[] DFA12_accept = DFA.unpackEncodedString(DFA12_acceptS);
    static final short[] DFA12_special = DFA.unpackEncodedString(DFA12_specialS);
    static final short[][] DFA12_transition;

    static {
        int numStates = DFA12_transitionS.length;
        DFA12_transition = new short[numStates][];
        for (int i=0; i<numStates; i++) {
            DFA12_transition[i] = DFA.unpackEncodedString(DFA12_transitionS[i]);
        }
    }

    protected class DFA12 extends DFA {

        public DFA12(BaseRecognizer recognizer) {
            this.recognizer = recognizer;
            this.decisionNumber = 12;
            this.eot = DFA12_eot;
            this.eof = DFA12_eof;
            this.min = DFA12_min;
            this.max = DFA12_max;
            this.accept = DFA12_accept;
            this.special = DFA12_special;
            this.transition = DFA12_transition;
        }
        public String getDescription() {
            return "1:1: Tokens : ( REL | LINK_ATTACH | LINK_GENERATE | LINK_PROXY | REL_COPY | REL_COPY_MM | REL_EXACTLY_ONE | REL_EXACTLY_ONE_MM | REL_NOT_EMPTY_SET | REL_NOT_EMPTY_SET_MM | REL_NOT_EMPTY_TUPLE | REL_NOT_EMPTY_TUPLE_MM | REL_NOT_EMPTY_SEQ | REL_NOT_EMPTY_SEQ_MM | REL_PROXY | ALTERNATIVES | LBRACE | RBRACE | SEMICOLON | COLON | LSBRACKET | RSBRACKET | TERM_SORT_STR | TERM_SORT_INT | TERM_SORT_REAL | TERM_SORT_BOOL | TERM_SORT_DATE | TERM_SORT_BLOB | STAR | GENERATED | EQ | STRING_VALUE | INT_VALUE | REAL_VALUE | BOOL_VALUE | DATE_VALUE | BLOB_VALUE | WS | PATH_SEPARATOR | INFORESOURCE_CONCEPT_PATH_SEPARATOR | META_GENERATION | DIRECT | COMMENT | ID );";
        }
        // resolves the states where STRING_VALUE / BLOB_VALUE compete with ID
        public int specialStateTransition(int s, IntStream _input) throws NoViableAltException {
        	IntStream input = _input;
        	int _s = s;
            switch ( s ) {
                    case 0 : 
                        int LA12_63 = input.LA(1);

                        s = -1;
                        if ( (LA12_63=='\'') ) {s = 64;}

                        else if ( ((LA12_63>='!' && LA12_63<='\"')||(LA12_63>='%' && LA12_63<='&')||(LA12_63>='(' && LA12_63<=')')||(LA12_63>='+' && LA12_63<='.')||(LA12_63>='0' && LA12_63<='9')||(LA12_63>='?' && LA12_63<='Z')||(LA12_63>='^' && LA12_63<='_')||(LA12_63>='a' && LA12_63<='z')||LA12_63=='\u0401'||(LA12_63>='\u0410' && LA12_63<='\u0451')||LA12_63=='\u2116') ) {s = 63;}

                        else if ( ((LA12_63>='\u0000' && LA12_63<=' ')||(LA12_63>='#' && LA12_63<='$')||LA12_63=='*'||LA12_63=='/'||(LA12_63>=':' && LA12_63<='>')||(LA12_63>='[' && LA12_63<=']')||LA12_63=='`'||(LA12_63>='{' && LA12_63<='\u0400')||(LA12_63>='\u0402' && LA12_63<='\u040F')||(LA12_63>='\u0452' && LA12_63<='\u2115')||(LA12_63>='\u2117' && LA12_63<='\uFFFF')) ) {s = 65;}

                        else s = 33;

                        if ( s>=0 ) return s;
                        break;

                    case 1 : 
                        int LA12_54 = input.LA(1);

                        s = -1;
                        if ( (LA12_54=='\"') ) {s = 55;}

                        else if ( (LA12_54=='!'||(LA12_54>='%' && LA12_54<=')')||(LA12_54>='+' && LA12_54<='.')||(LA12_54>='0' && LA12_54<='9')||(LA12_54>='?' && LA12_54<='Z')||(LA12_54>='^' && LA12_54<='_')||(LA12_54>='a' && LA12_54<='z')||LA12_54=='\u0401'||(LA12_54>='\u0410' && LA12_54<='\u0451')||LA12_54=='\u2116') ) {s = 54;}

                        else if ( ((LA12_54>='\u0000' && LA12_54<=' ')||(LA12_54>='#' && LA12_54<='$')||LA12_54=='*'||LA12_54=='/'||(LA12_54>=':' && LA12_54<='>')||(LA12_54>='[' && LA12_54<=']')||LA12_54=='`'||(LA12_54>='{' && LA12_54<='\u0400')||(LA12_54>='\u0402' && LA12_54<='\u040F')||(LA12_54>='\u0452' && LA12_54<='\u2115')||(LA12_54>='\u2117' && LA12_54<='\uFFFF')) ) {s = 56;}

                        else s = 33;

                        if ( s>=0 ) return s;
                        break;

                    case 2 : 
                        int LA12_22 = input.LA(1);

                        s = -1;
                        if ( (LA12_22=='!'||(LA12_22>='%' && LA12_22<=')')||(LA12_22>='+' && LA12_22<='.')||(LA12_22>='0' && LA12_22<='9')||(LA12_22>='?' && LA12_22<='Z')||(LA12_22>='^' && LA12_22<='_')||(LA12_22>='a' && LA12_22<='z')||LA12_22=='\u0401'||(LA12_22>='\u0410' && LA12_22<='\u0451')||LA12_22=='\u2116') ) {s = 54;}

                        else if ( (LA12_22=='\"') ) {s = 55;}

                        else if ( ((LA12_22>='\u0000' && LA12_22<=' ')||(LA12_22>='#' && LA12_22<='$')||LA12_22=='*'||LA12_22=='/'||(LA12_22>=':' && LA12_22<='>')||(LA12_22>='[' && LA12_22<=']')||LA12_22=='`'||(LA12_22>='{' && LA12_22<='\u0400')||(LA12_22>='\u0402' && LA12_22<='\u040F')||(LA12_22>='\u0452' && LA12_22<='\u2115')||(LA12_22>='\u2117' && LA12_22<='\uFFFF')) ) {s = 56;}

                        else s = 33;

                        if ( s>=0 ) return s;
                        break;

                    case 3 : 
                        int LA12_27 = input.LA(1);

                        s = -1;
                        if ( ((LA12_27>='!' && LA12_27<='\"')||(LA12_27>='%' && LA12_27<='&')||(LA12_27>='(' && LA12_27<=')')||(LA12_27>='+' && LA12_27<='.')||(LA12_27>='0' && LA12_27<='9')||(LA12_27>='?' && LA12_27<='Z')||(LA12_27>='^' && LA12_27<='_')||(LA12_27>='a' && LA12_27<='z')||LA12_27=='\u0401'||(LA12_27>='\u0410' && LA12_27<='\u0451')||LA12_27=='\u2116') ) {s = 63;}

                        else if ( (LA12_27=='\'') ) {s = 64;}

                        else if ( ((LA12_27>='\u0000' && LA12_27<=' ')||(LA12_27>='#' && LA12_27<='$')||LA12_27=='*'||LA12_27=='/'||(LA12_27>=':' && LA12_27<='>')||(LA12_27>='[' && LA12_27<=']')||LA12_27=='`'||(LA12_27>='{' && LA12_27<='\u0400')||(LA12_27>='\u0402' && LA12_27<='\u040F')||(LA12_27>='\u0452' && LA12_27<='\u2115')||(LA12_27>='\u2117' && LA12_27<='\uFFFF')) ) {s = 65;}

                        else s = 33;

                        if ( s>=0 ) return s;
                        break;
            }
            NoViableAltException nvae =
                new NoViableAltException(getDescription(), 12, _s, input);
            error(nvae);
            throw nvae;
        }
    }
 

}
