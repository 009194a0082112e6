/*
 * Turns line-based receipt templates into printable text for a paycheck, a trip-details receipt
 * and a per-passenger receipt. Each prepare method loads template lines through TemplateLoader and
 * walks them once. A BEGIN/END marked block is either kept or skipped as a unit, depending on a
 * condition. Each {KEY} or {KEY,padding} token in a plain line is expanded. TemplateKey parses a
 * token, and one replace method per data source fills it in; an empty result from a replacer makes
 * the caller drop the whole line. Output lines end in carriage returns, and values come from the
 * Paycheck, the passenger data and static XBTConfig state read at call time.
 */
package lorbetro.dev.taximeter.templates;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.Locale;

import lorbetro.clicktaxi.structures.RSPassenger;
import lorbetro.clicktaxi.structures.RSReceipt;
import lorbetro.config.XBTConfig;
import lorbetro.dev.taximeter.structures.AlfaBankPaymentInfo;
import lorbetro.dev.taximeter.structures.ClientCardPaymentInfo;
import lorbetro.dev.taximeter.structures.LpbPaymentInfo;
import lorbetro.dev.taximeter.structures.MobilityPaymentInfo;
import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.dev.taximeter.structures.TariffDataJson;
import lorbetro.log.Log;
import lorbetro.utils.Utils;

/**
 * Holds no state of its own; every method is static. Output therefore depends on XBTConfig fields
 * such as the templates, BASE_CURRENCY, decformat, decimalCorrection and driverShiftInfo as they
 * are at the moment of the call.
 */
public class TemplateManager
{
    /**
     * Log tag shared by every log call in this class, including the padding-parse warning inside
     * TemplateKey.
     */
    private static final String TAG = "TEMPLATE_MANAGER";

    /**
     * Prints the non-copy variant, so any template line that holds {CPY} is dropped from the
     * result instead of being printed.
     */
    public static String prepareTAX85Paycheck( Paycheck paycheck )
    {
        return prepareTAX85Paycheck( paycheck , false );
    }

    /**
     * Builds the receipt text, or returns an error message string when the template cannot be
     * loaded, so callers always get printable text and never null. Marked blocks are collected
     * line by line and then filtered or expanded by the matching process method. Any other line
     * goes through processStringEntry. Every kept line ends in "\r". Blocks get one more "\r"
     * after their own line endings, except the tariff block, which leaves a blank line after most
     * blocks.
     */
    public static String prepareTAX85Paycheck( Paycheck paycheck , boolean isCopy )
    {
        Log.i( TAG , "Begin prepareTAX85Paycheck" );

        // Payment codes 4 and 100 switch to CORP_TEMPLATE only when that template name is
        // non-empty; otherwise TAX_TEMPLATE is used. The same two codes also enable the
        // {BEGIN_PAY_CLIENT_CARD} block below.
        String taxTemplate = XBTConfig.TAX_TEMPLATE;
        if ( ( paycheck.PAYMENT == 4 || paycheck.PAYMENT == 100 ) && !TextUtils.isEmpty( XBTConfig.CORP_TEMPLATE ) )
        {
            Log.d( TAG , "setting corporate template" );
            taxTemplate = XBTConfig.CORP_TEMPLATE;
        }
        // A null result means the template could not be loaded. The end-trip time is passed
        // through to the loader unchanged.
        ArrayList<String> templateStrings = TemplateLoader.loadFromFile( taxTemplate , paycheck.getEndTripTime() );

        if ( templateStrings == null )
        {
            Log.e( TAG , "Cannot load paycheck template!" );
            // The message is returned as the receipt body itself. Callers that print the result
            // will print this text rather than fail.
            return "Cannot load paycheck template!";
        }

        StringBuffer body = new StringBuffer();

        // The body always starts with a carriage return before the first template line. So even an
        // empty template yields a one-character string, never an empty one.
        body.append( "\r" );

        // The loop index is also advanced inside each block branch. After a block, i rests on its
        // END marker, and the loop's own i++ steps past it, so END markers never reach the
        // plain-line branch.
        for ( int i = 0 ; i < templateStrings.size() ; i++ )
        {
            if ( templateStrings.get( i ).equals( "{BEGIN_DISCOUNT_CARD}" ) )
            {
                StringBuffer discountDetails = new StringBuffer();
                // Every BEGIN marker needs its matching END marker later in the list. Without it
                // the while loop runs past the last line and templateStrings.get throws
                // IndexOutOfBoundsException.
                i++; //move to next template string
                // Block lines are re-joined with "\r" so the block can be processed as one string.
                // Each inner line, including blank ones, keeps its own terminator.
                while ( !templateStrings.get( i ).equals( "{END_DISCOUNT_CARD}" ) )
                {
                    discountDetails.append( templateStrings.get( i ) );
                    discountDetails.append( "\r" );
                    i++;
                }
                String discountDetailsBlock = discountDetails.toString();

                // A DISCOUNT_ID of 0 skips the block entirely, but its lines have already been
                // consumed, so they never print as plain lines.
                if ( paycheck.DISCOUNT_ID != 0 )
                {
                    // Lines inside the block go through the full replaceKey set one by one. Any
                    // line whose conditional key yields nothing is dropped from the block rather
                    // than left blank.
                    discountDetailsBlock = processLoyaltyCardBlock( discountDetailsBlock , paycheck , isCopy );

                    if ( !discountDetailsBlock.equals( "" ) )
                    {
                        body.append( discountDetailsBlock );
                        body.append( "\r" );
                    }
                }
            }
            else if ( templateStrings.get( i ).equals( "{BEGIN_TARIFF}" ) )
            {
                StringBuffer tariffDetails = new StringBuffer();
                i++; //move to next template string
                while ( !templateStrings.get( i ).equals( "{END_TARIFF}" ) )
                {
                    tariffDetails.append( templateStrings.get( i ) );
                    tariffDetails.append( "\r" );
                    i++;
                }
                String blk = tariffDetails.toString();

                // The tariff block prints only when shift tariffs are loaded, the paycheck names
                // at least one tariff, and no detailed tariff breakdown exists. Detailed
                // breakdowns are printed instead through the T_KM_* and T_MIN_* keys in
                // replaceKey, so the two never both appear.
                if ( ( XBTConfig.driverShiftInfo.tariffs != null )
                        && !TextUtils.isEmpty( paycheck.TARIFF_LIST ) && ( ( paycheck.tariffDetails == null )
                        || !paycheck.tariffDetails.HAS_TARIFF_DETAILS ) )
                {
                    // The block is repeated once per tariff named in TARIFF_LIST that matches a
                    // loaded shift tariff. Names with no match add nothing.
                    String tariffBlock = processTariffBlock( blk , paycheck );

                    if ( !tariffBlock.equals( "" ) )
                    {
                        // No extra "\r" follows here, unlike the other blocks. Each repeated
                        // tariff copy already ends with the terminator of its last template line.
                        body.append( tariffBlock );
                    }
                }
            }
            else if ( templateStrings.get( i ).equals( "{BEGIN_MOBILITY}" ) )
            {
                StringBuffer mobilityDetails = new StringBuffer();
                i++; //move to next template string
                while ( !templateStrings.get( i ).equals( "{END_MOBILITY}" ) )
                {
                    mobilityDetails.append( templateStrings.get( i ) );
                    mobilityDetails.append( "\r" );
                    i++;
                }
                String mobDetails = mobilityDetails.toString();

                // The mobility block only prints when mobility payment info is attached.
                // processMobilityBlock never empties a non-empty block, so the empty check matters
                // only for an empty template block.
                if ( paycheck.mobility != null )
                {
                    mobDetails = processMobilityBlock( mobDetails , paycheck.mobility );

                    if ( !mobDetails.equals( "" ) )
                    {
                        body.append( mobDetails );
                        body.append( "\r" );
                    }
                }
            }
            else if ( templateStrings.get( i ).equals( "{BEGIN_SUID}" ) )
            {
                StringBuffer pinsDetails = new StringBuffer();
                i++; //move to next template string
                while ( !templateStrings.get( i ).equals( "{END_SUID}" ) )
                {
                    pinsDetails.append( templateStrings.get( i ) );
                    pinsDetails.append( "\r" );
                    i++;
                }
                String pinsDet = pinsDetails.toString();

                // The block is printed only when paycheck.pins is set. replacePinsKey reads pins
                // fields directly and relies on this check to avoid a null dereference.
                if ( paycheck.pins != null )
                {
                    pinsDet = processPinsBlock( pinsDet , paycheck );

                    if ( !pinsDet.equals( "" ) )
                    {
                        body.append( pinsDet );
                        body.append( "\r" );
                    }
                }
            }
            else if ( templateStrings.get( i ).equals( "{BEGIN_PAY_CASH}" ) )
            {
                // The payment-type blocks from here on are copied verbatim, with no key
                // substitution. Any {KEY} written inside them is printed literally.
                String payCashBlock = "";
                i++; //move to next template string
                while ( !templateStrings.get( i ).equals( "{END_PAY_CASH}" ) )
                {
                    payCashBlock += templateStrings.get( i );
                    payCashBlock += "\r";
                    i++;
                }
                // Only one payment code selects each verbatim block: 1 here, then 2, 3 and 6 in
                // the following branches. A paycheck with any other code prints none of them.
                if ( paycheck.PAYMENT == 1 )
                {
                    body.append( payCashBlock );
                    body.append( "\r" );
                }
            }
            else if ( templateStrings.get( i ).equals( "{BEGIN_PAY_CARD}" ) )
            {
                String payCardBlock = "";
                i++; //move to next template string
                while ( !templateStrings.get( i ).equals( "{END_PAY_CARD}" ) )
                {
                    payCardBlock += templateStrings.get( i );
                    payCardBlock += "\r";
                    i++;
                }
                if ( paycheck.PAYMENT == 2 )
                {
                    body.append( payCardBlock );
                    body.append( "\r" );
                }
            }
            else if ( templateStrings.get( i ).equals( "{BEGIN_PAY_MOBILITY}" ) )
            {
                String payMobilityBlock = "";
                i++; //move to next template string
                while ( !templateStrings.get( i ).equals( "{END_PAY_MOBILITY}" ) )
                {
                    payMobilityBlock += templateStrings.get( i );
                    payMobilityBlock += "\r";
                    i++;
                }
                if ( paycheck.PAYMENT == 3 )
                {
                    body.append( payMobilityBlock );
                    body.append( "\r" );
                }
            }
            else if ( templateStrings.get( i ).equals( "{BEGIN_PAYTAILOR}" ) )
            {
                String payTailorBlock = "";
                i++; //move to next template string
                while ( !templateStrings.get( i ).equals( "{END_PAYTAILOR}" ) )
                {
                    payTailorBlock += templateStrings.get( i );
                    payTailorBlock += "\r";
                    i++;
                }
                if ( paycheck.PAYMENT == 6 )
                {
                    body.append( payTailorBlock );
                    body.append( "\r" );
                }
            }
            else if ( templateStrings.get( i ).equals( "{BEGIN_PAY_CLIENT_CARD}" ) )
            {
                String payClientCardBlock = "";
                i++; //move to next template string
                while ( !templateStrings.get( i ).equals( "{END_PAY_CLIENT_CARD}" ) )
                {
                    payClientCardBlock += templateStrings.get( i );
                    payClientCardBlock += "\r";
                    i++;
                }
                // Codes 4 and 100 both select this block, matching the codes that choose the
                // corporate template above.
                if ( paycheck.PAYMENT == 4 || paycheck.PAYMENT == 100 )
                {
                    body.append( payClientCardBlock );
                    body.append( "\r" );
                }
            }
            else if ( templateStrings.get( i ).equals( "{BEGIN_CLIENT_CARD}" ) )
            {
                StringBuffer payClientCardBlock = new StringBuffer();
                i++; //move to next template string
                while ( !templateStrings.get( i ).equals( "{END_CLIENT_CARD}" ) )
                {
                    payClientCardBlock.append( templateStrings.get( i ) );
                    payClientCardBlock.append( "\r" );
                    i++;
                }
                String payClCard = payClientCardBlock.toString();

                // This block differs from the verbatim {BEGIN_PAY_CLIENT_CARD} block: it is gated
                // on the presence of card info rather than the payment code, and its keys are
                // filled from that info.
                if ( paycheck.clientCardPayment != null )
                {
                    payClCard = processClientPaymentBlock( payClCard , paycheck.clientCardPayment );

                    if ( !payClCard.equals( "" ) )
                    {
                        body.append( payClCard );
                        body.append( "\r" );
                    }
                }
            }
            else if ( templateStrings.get( i ).equals( "{BEGIN_LPB_CARD}" ) )
            {
                StringBuffer payClientCardBlock = new StringBuffer();
                i++; //move to next template string
                while ( !templateStrings.get( i ).equals( "{END_LPB_CARD}" ) )
                {
                    payClientCardBlock.append( templateStrings.get( i ) );
                    payClientCardBlock.append( "\r" );
                    i++;
                }
                String payLpbCard = payClientCardBlock.toString();

                // Same pattern as the client-card block, gated on lpbPayment and filled by
                // processLpbPaymentBlock.
                if ( paycheck.lpbPayment != null )
                {
                    payLpbCard = processLpbPaymentBlock( payLpbCard , paycheck.lpbPayment );

                    if ( !payLpbCard.equals( "" ) )
                    {
                        body.append( payLpbCard );
                        body.append( "\r" );
                    }
                }
            }
            else if ( templateStrings.get( i ).equals( "{BEGIN_ALFABANK_CARD}" ) )
            {
                StringBuffer payClientCardBlock = new StringBuffer();
                i++; //move to next template string
                while ( !templateStrings.get( i ).equals( "{END_ALFABANK_CARD}" ) )
                {
                    payClientCardBlock.append( templateStrings.get( i ) );
                    payClientCardBlock.append( "\r" );
                    i++;
                }
                String payAlfabankCard = payClientCardBlock.toString();

                // Same pattern again, gated on alfabankPayment and filled by
                // processAlfaBankPaymentBlock.
                if ( paycheck.alfabankPayment != null )
                {
                    payAlfabankCard = processAlfaBankPaymentBlock( payAlfabankCard , paycheck.alfabankPayment );

                    if ( !payAlfabankCard.equals( "" ) )
                    {
                        body.append( payAlfabankCard );
                        body.append( "\r" );
                    }
                }
            }
            else
            {
                String str = templateStrings.get( i );

                // Non-empty lines are expanded and dropped when the expansion returns "". That
                // happens when a conditional key's condition fails or a format error occurs.
                if ( !str.equals( "" ) )
                {
                    str = processStringEntry( paycheck , isCopy , str );

                    if ( !str.equals( "" ) )
                    {
                        body.append( str );
                        body.append( "\r" );
                    }
                }
                else
                {
                    // An empty template line is kept as a blank output line, so template authors
                    // can add vertical spacing that survives expansion.
                    body.append( str );
                    body.append( "\r" );
                }
            }
        }
        Log.i( TAG , "End prepareTAX85Paycheck" );

        return body.toString();
    }

    /**
     * Uses the same marker set and rules as prepareTAX85Paycheck, with three differences: it
     * always uses TRIP_TEMPLATE, never switches to the corporate template, and passes null instead
     * of an end-trip time to the loader.
     */
    public static String prepareTripDetailsReceipt( Paycheck paycheck , boolean isCopy )
    {
        Log.i( TAG , "Begin prepareTripDetailsReceipt" );

        String tripTemplate = XBTConfig.TRIP_TEMPLATE;
        // The second argument is null here, whereas the paycheck templates pass the trip end time.
        ArrayList< String > templateStrings = TemplateLoader.loadFromFile( tripTemplate , null );

        if ( templateStrings == null )
        {
            Log.e( TAG , "Cannot load paycheck template!" );
            return "Cannot load paycheck template!";
        }

        StringBuffer body = new StringBuffer();
        body.append( "\r" );

        for ( int i = 0 ; i < templateStrings.size() ; i++ )
        {
            if ( templateStrings.get( i ).equals( "{BEGIN_DISCOUNT_CARD}" ) )
            {
                StringBuffer discountDetails = new StringBuffer();
                i++; //move to next template string
                while ( !templateStrings.get( i ).equals( "{END_DISCOUNT_CARD}" ) )
                {
                    discountDetails.append( templateStrings.get( i ) );
                    discountDetails.append( "\r" );
                    i++;
                }
                String discountDetailsBlock = discountDetails.toString();

                if ( paycheck.DISCOUNT_ID != 0 )
                {
                    discountDetailsBlock = processLoyaltyCardBlock( discountDetailsBlock , paycheck , isCopy );

                    if ( !discountDetailsBlock.equals( "" ) )
                    {
                        body.append( discountDetailsBlock );
                        body.append( "\r" );
                    }
                }
            }
            else if ( templateStrings.get( i ).equals( "{BEGIN_TARIFF}" ) )
            {
                StringBuffer tariffDetails = new StringBuffer();
                i++; //move to next template string
                while ( !templateStrings.get( i ).equals( "{END_TARIFF}" ) )
                {
                    tariffDetails.append( templateStrings.get( i ) );
                    tariffDetails.append( "\r" );
                    i++;
                }
                String blk = tariffDetails.toString();

                // This repeats the tariff gating of the paycheck path, so a trip receipt and a
                // paycheck built from the same data show tariff rates under the same conditions.
                if ( ( XBTConfig.driverShiftInfo.tariffs != null )
                        && !TextUtils.isEmpty( paycheck.TARIFF_LIST ) && ( ( paycheck.tariffDetails == null )
                        || !paycheck.tariffDetails.HAS_TARIFF_DETAILS ) )
                {
                    String tariffBlock = processTariffBlock( blk , paycheck );

                    if ( !tariffBlock.equals( "" ) )
                    {
                        body.append( tariffBlock );
                    }
                }
            }
            else if ( templateStrings.get( i ).equals( "{BEGIN_MOBILITY}" ) )
            {
                StringBuffer mobilityDetails = new StringBuffer();
                i++; //move to next template string
                while ( !templateStrings.get( i ).equals( "{END_MOBILITY}" ) )
                {
                    mobilityDetails.append( templateStrings.get( i ) );
                    mobilityDetails.append( "\r" );
                    i++;
                }
                String mobDetails = mobilityDetails.toString();

                if ( paycheck.mobility != null )
                {
                    mobDetails = processMobilityBlock( mobDetails , paycheck.mobility );

                    if ( !mobDetails.equals( "" ) )
                    {
                        body.append( mobDetails );
                        body.append( "\r" );
                    }
                }
            }
            else if ( templateStrings.get( i ).equals( "{BEGIN_SUID}" ) )
            {
                StringBuffer pinsDetails = new StringBuffer();
                i++; //move to next template string
                while ( !templateStrings.get( i ).equals( "{END_SUID}" ) )
                {
                    pinsDetails.append( templateStrings.get( i ) );
                    pinsDetails.append( "\r" );
                    i++;
                }
                String pinsDet = pinsDetails.toString();

                if ( paycheck.pins != null )
                {
                    pinsDet = processPinsBlock( pinsDet , paycheck );

                    if ( !pinsDet.equals( "" ) )
                    {
                        body.append( pinsDet );
                        body.append( "\r" );
                    }
                }
            }
            else if ( templateStrings.get( i ).equals( "{BEGIN_PAY_CASH}" ) )
            {
                String payCashBlock = "";
                i++; //move to next template string
                while ( !templateStrings.get( i ).equals( "{END_PAY_CASH}" ) )
                {
                    payCashBlock += templateStrings.get( i );
                    payCashBlock += "\r";
                    i++;
                }
                if ( paycheck.PAYMENT == 1 )
                {
                    body.append( payCashBlock );
                    body.append( "\r" );
                }
            }
            else if ( templateStrings.get( i ).equals( "{BEGIN_PAY_CARD}" ) )
            {
                String payCardBlock = "";
                i++; //move to next template string
                while ( !templateStrings.get( i ).equals( "{END_PAY_CARD}" ) )
                {
                    payCardBlock += templateStrings.get( i );
                    payCardBlock += "\r";
                    i++;
                }
                if ( paycheck.PAYMENT == 2 )
                {
                    body.append( payCardBlock );
                    body.append( "\r" );
                }
            }
            else if ( templateStrings.get( i ).equals( "{BEGIN_PAY_MOBILITY}" ) )
            {
                String payMobilityBlock = "";
                i++; //move to next template string
                while ( !templateStrings.get( i ).equals( "{END_PAY_MOBILITY}" ) )
                {
                    payMobilityBlock += templateStrings.get( i );
                    payMobilityBlock += "\r";
                    i++;
                }
                if ( paycheck.PAYMENT == 3 )
                {
                    body.append( payMobilityBlock );
                    body.append( "\r" );
                }
            }
            else if ( templateStrings.get( i ).equals( "{BEGIN_PAYTAILOR}" ) )
            {
                String payTailorBlock = "";
                i++; //move to next template string
                while ( !templateStrings.get( i ).equals( "{END_PAYTAILOR}" ) )
                {
                    payTailorBlock += templateStrings.get( i );
                    payTailorBlock += "\r";
                    i++;
                }
                if ( paycheck.PAYMENT == 6 )
                {
                    body.append( payTailorBlock );
                    body.append( "\r" );
                }
            }
            else if ( templateStrings.get( i ).equals( "{BEGIN_PAY_CLIENT_CARD}" ) )
            {
                String payClientCardBlock = "";
                i++; //move to next template string
                while ( !templateStrings.get( i ).equals( "{END_PAY_CLIENT_CARD}" ) )
                {
                    payClientCardBlock += templateStrings.get( i );
                    payClientCardBlock += "\r";
                    i++;
                }
                if ( paycheck.PAYMENT == 4 || paycheck.PAYMENT == 100 )
                {
                    body.append( payClientCardBlock );
                    body.append( "\r" );
                }
            }
            else if ( templateStrings.get( i ).equals( "{BEGIN_CLIENT_CARD}" ) )
            {
                StringBuffer payClientCardBlock = new StringBuffer();
                i++; //move to next template string
                while ( !templateStrings.get( i ).equals( "{END_CLIENT_CARD}" ) )
                {
                    payClientCardBlock.append( templateStrings.get( i ) );
                    payClientCardBlock.append( "\r" );
                    i++;
                }
                String payClCard = payClientCardBlock.toString();

                if ( paycheck.clientCardPayment != null )
                {
                    payClCard = processClientPaymentBlock( payClCard , paycheck.clientCardPayment );

                    if ( !payClCard.equals( "" ) )
                    {
                        body.append( payClCard );
                        body.append( "\r" );
                    }
                }
            }
            else if ( templateStrings.get( i ).equals( "{BEGIN_LPB_CARD}" ) )
            {
                StringBuffer payClientCardBlock = new StringBuffer();
                i++; //move to next template string
                while ( !templateStrings.get( i ).equals( "{END_LPB_CARD}" ) )
                {
                    payClientCardBlock.append( templateStrings.get( i ) );
                    payClientCardBlock.append( "\r" );
                    i++;
                }
                String payLpbCard = payClientCardBlock.toString();

                if ( paycheck.lpbPayment != null )
                {
                    payLpbCard = processLpbPaymentBlock( payLpbCard , paycheck.lpbPayment );

                    if ( !payLpbCard.equals( "" ) )
                    {
                        body.append( payLpbCard );
                        body.append( "\r" );
                    }
                }
            }
            else if ( templateStrings.get( i ).equals( "{BEGIN_ALFABANK_CARD}" ) )
            {
                StringBuffer payClientCardBlock = new StringBuffer();
                i++; //move to next template string
                while ( !templateStrings.get( i ).equals( "{END_ALFABANK_CARD}" ) )
                {
                    payClientCardBlock.append( templateStrings.get( i ) );
                    payClientCardBlock.append( "\r" );
                    i++;
                }
                String payAlfabankCard = payClientCardBlock.toString();

                if ( paycheck.alfabankPayment != null )
                {
                    payAlfabankCard = processAlfaBankPaymentBlock( payAlfabankCard , paycheck.alfabankPayment );

                    if ( !payAlfabankCard.equals( "" ) )
                    {
                        body.append( payAlfabankCard );
                        body.append( "\r" );
                    }
                }
            }
            else
            {
                // Plain lines follow the paycheck rules: blank lines survive, and lines whose keys
                // resolve to "" are omitted.
                String str = templateStrings.get( i );

                if ( !str.equals( "" ) )
                {
                    str = processStringEntry( paycheck , isCopy , str );

                    if ( !str.equals( "" ) )
                    {
                        body.append( str );
                        body.append( "\r" );
                    }
                }
                else
                {
                    body.append( str );
                    body.append( "\r" );
                }
            }
        }
        Log.i( TAG , "End prepareTripDetailsReceipt" );

        return body.toString();
    }

    /**
     * Expands tokens left to right until no "{" remains. Every branch of replaceKey either
     * substitutes the token or returns "". An empty result has no "{", so the loop ends and the
     * caller drops the line.
     */
    private static String processStringEntry( Paycheck paycheck , boolean isCopy , String str )
    {
        while ( str.contains( "{" ) )
        {
            // Only the first "{...}" pair is parsed per pass. A line like "{DATE} {TIME1}" needs
            // two passes, one per key.
            TemplateKey templateKey = extractKey( str );
            try
            {
                str = replaceKey( str , templateKey , paycheck , isCopy );
            }
            catch ( IllegalFormatException e )
            {
                // A format error from the String.format keys, such as a line with fewer %s than
                // arguments supplied, turns the whole line into "". The line is then omitted
                // rather than aborting the receipt.
                Log.e( TAG , "wrong format1" , e );
                str = "";
                break;
            }
        }

        return str;
    }

    /**
     * Builds a receipt for one passenger from RSO_TEMPLATE. It uses passenger price and payment
     * type together with trip data from the paycheck, and takes car, driver and addresses from
     * receipt when receipt is non-null. Only three card blocks are recognised here. Other
     * BEGIN/END lines reach the plain-line branch, where replaceRsoKey returns "" for their
     * unknown keys and drops them. That leaves their inner lines to be processed as ordinary
     * lines.
     */
    public static String prepareRSReceipt( RSPassenger passenger , RSReceipt receipt , Paycheck paycheck )
    {
        Log.i( TAG , "Begin prepare RSO receipt" );
        ArrayList< String > templateStrings = TemplateLoader
                .loadFromFile( XBTConfig.RSO_TEMPLATE , paycheck.getEndTripTime() );

        if ( templateStrings == null )
        {
            Log.e( TAG , "Cannot load RSO receipt template!" );
            return "Cannot load RSO receipt template!";
        }

        StringBuffer body = new StringBuffer();

        body.append( "\r" );

        for ( int i = 0 ; i < templateStrings.size() ; i++ )
        {
            if ( templateStrings.get( i ).equals( "{BEGIN_CLIENT_CARD}" ) )
            {
                StringBuffer payClientCardBlock = new StringBuffer();
                i++; //move to next template string
                while ( !templateStrings.get( i ).equals( "{END_CLIENT_CARD}" ) )
                {
                    payClientCardBlock.append( templateStrings.get( i ) );
                    payClientCardBlock.append( "\r" );
                    i++;
                }
                // Payment type 4 with attached paymentInfo enables this block. The CL_CARD key
                // inside casts paymentInfo to ClientCardPaymentInfo, so that info must be of that
                // type.
                if ( passenger.PaymentType == 4 && passenger.paymentInfo != null )
                {
                    String str = payClientCardBlock.toString();

                    // Each block line's token is expanded over the whole joined block. A token
                    // unknown to replaceRsoKey blanks the entire block, because replaceRsoKey
                    // returns "" for it.
                    while ( str.contains( "{" ) )
                    {
                        TemplateKey templateKey = extractKey( str );
                        str = replaceRsoKey( str , templateKey , passenger , receipt , paycheck );
                    }
                    if ( !str.equals( "" ) )
                    {
                        body.append( str );
                        body.append( "\r" );
                    }
                }
            }
            else if ( templateStrings.get( i ).equals( "{BEGIN_LPB_CARD}" ) )
            {
                StringBuffer payClientCardBlock = new StringBuffer();
                i++; //move to next template string
                while ( !templateStrings.get( i ).equals( "{END_LPB_CARD}" ) )
                {
                    payClientCardBlock.append( templateStrings.get( i ) );
                    payClientCardBlock.append( "\r" );
                    i++;
                }
                // Payment type 7 enables this block. Its LPB_CARD key casts paymentInfo to
                // LpbPaymentInfo.
                if ( passenger.PaymentType == 7 && passenger.paymentInfo != null )
                {
                    String str = payClientCardBlock.toString();

                    while ( str.contains( "{" ) )
                    {
                        TemplateKey templateKey = extractKey( str );
                        str = replaceRsoKey( str , templateKey , passenger , receipt , paycheck );
                    }
                    if ( !str.equals( "" ) )
                    {
                        body.append( str );
                        body.append( "\r" );
                    }
                }
            }
            else if ( templateStrings.get( i ).equals( "{BEGIN_ALFABANK_CARD}" ) )
            {
                StringBuffer payClientCardBlock = new StringBuffer();
                i++; //move to next template string
                while ( !templateStrings.get( i ).equals( "{END_ALFABANK_CARD}" ) )
                {
                    payClientCardBlock.append( templateStrings.get( i ) );
                    payClientCardBlock.append( "\r" );
                    i++;
                }
                // Payment type 8 enables this block. Its ALFABANK_CARD key casts paymentInfo to
                // AlfaBankPaymentInfo.
                if ( passenger.PaymentType == 8 && passenger.paymentInfo != null )
                {
                    String str = payClientCardBlock.toString();

                    while ( str.contains( "{" ) )
                    {
                        TemplateKey templateKey = extractKey( str );
                        str = replaceRsoKey( str , templateKey , passenger , receipt , paycheck );
                    }
                    if ( !str.equals( "" ) )
                    {
                        body.append( str );
                        body.append( "\r" );
                    }
                }
            }
            else
            {
                String str = templateStrings.get( i );

                if ( !str.equals( "" ) )
                {
                    // Unlike replaceKey, replaceRsoKey has no fallback branch. A token not listed
                    // there removes its line instead of printing a placeholder.
                    while ( str.contains( "{" ) )
                    {
                        TemplateKey templateKey = extractKey( str );
                        try
                        {
                            str = replaceRsoKey( str , templateKey , passenger , receipt , paycheck );
                        }
                        catch ( IllegalFormatException e )
                        {
                            // A format failure drops just this line, the same as in
                            // processStringEntry.
                            Log.e( TAG , "wrong format1" , e );
                            str = "";
                            break;
                        }
                    }
                    if ( !str.equals( "" ) )
                    {
                        body.append( str );
                        body.append( "\r" );
                    }
                }
                else
                {
                    body.append( str );
                    body.append( "\r" );
                }
            }
        }
        Log.i( TAG , "End prepare RSO receipt" );

        return body.toString();
    }

    /**
     * Expands a whole joined block. replaceClientPaymentKey always substitutes something, either a
     * field value or "XXX" for an unknown key, so the result is only empty when the input block
     * is.
     */
    private static String processClientPaymentBlock( String payClCard , ClientCardPaymentInfo clientCardPayment )
    {
        while ( payClCard.contains( "{" ) )
        {
            TemplateKey templateKey = extractKey( payClCard );
            payClCard = replaceClientPaymentKey( payClCard , templateKey , clientCardPayment );
        }

        return payClCard;
    }

    /**
     * Same expansion loop, filled from the card holder name and number of the given info through
     * replaceLpbPaymentKey.
     */
    private static String processLpbPaymentBlock( String payClCard , LpbPaymentInfo lpbPayment )
    {
        while ( payClCard.contains( "{" ) )
        {
            TemplateKey templateKey = extractKey( payClCard );
            payClCard = replaceLpbPaymentKey( payClCard , templateKey , lpbPayment );
        }

        return payClCard;
    }

    /**
     * Same expansion loop, filled from the card holder name and number of the given info through
     * replaceAlfaBankPaymentKey.
     */
    private static String processAlfaBankPaymentBlock( String payClCard , AlfaBankPaymentInfo alfabankPayment )
    {
        while ( payClCard.contains( "{" ) )
        {
            TemplateKey templateKey = extractKey( payClCard );
            payClCard = replaceAlfaBankPaymentKey( payClCard , templateKey , alfabankPayment );
        }

        return payClCard;
    }

    /**
     * Expands currency, amount and date tokens of the mobility block. Unknown tokens become "XXX".
     */
    private static String processMobilityBlock( String payMobility , MobilityPaymentInfo mobilityPayment )
    {
        while ( payMobility.contains( "{" ) )
        {
            TemplateKey templateKey = extractKey( payMobility );
            payMobility = replaceMobilityKey( payMobility , templateKey , mobilityPayment );
        }

        return payMobility;
    }

    /**
     * The caller has already checked that chk.pins is non-null, which replacePinsKey depends on.
     */
    private static String processPinsBlock( String pins , Paycheck chk )
    {
        while ( pins.contains( "{" ) )
        {
            TemplateKey templateKey = extractKey( pins );
            pins = replacePinsKey( pins , templateKey , chk );
        }

        return pins;
    }

    /**
     * Unlike the other block processors, this one expands line by line with the general
     * replaceKey. A discount line whose key condition fails disappears on its own, instead of
     * blanking the whole block.
     */
    private static String processLoyaltyCardBlock( String discountDetailsBlock , Paycheck paycheck , boolean isCopy )
    {
        // String.split drops trailing empty strings, so a blank line at the end of the block is
        // lost. Blank lines in the middle are kept and re-emitted as empty lines.
        String[] discountCardLines = discountDetailsBlock.split( "\r" );
        StringBuffer tempBuffer = new StringBuffer();
        for ( String str : discountCardLines )
        {
            if ( !str.equals( "" ) )
            {
                while ( str.contains( "{" ) )
                {
                    TemplateKey templateKey = extractKey( str );
                    try
                    {
                        str = replaceKey( str , templateKey , paycheck , isCopy );
                    }
                    catch ( IllegalFormatException e )
                    {
                        // Only the offending line is discarded on a format error; the remaining
                        // discount lines are still printed.
                        Log.e( TAG , "wrong format2" , e );
                        str = "";
                        break;
                    }
                }
                // Dropped lines add nothing, not even a terminator, so no gap is left in the
                // block.
                if ( str.equals( "" ) )
                { continue; }
            }
            tempBuffer.append( str );
            tempBuffer.append( "\r" );
        }
        return tempBuffer.toString();
    }

    /**
     * Produces one filled copy of the block per matching tariff, in TARIFF_LIST order. For
     * example, a list "A,B" where only B is loaded gives a single copy filled with B's rates.
     */
    private static String processTariffBlock( String tariffDetailsBlock , Paycheck paycheck )
    {
        StringBuffer tempBuffer = new StringBuffer();

        // Names are split on bare commas and never trimmed. "A, B" yields " B", which only matches
        // a tariff whose BUSINES_NAME starts with that space.
        String[] tariffNames = paycheck.TARIFF_LIST.split( "," );

        for ( int j = 0 ; j < tariffNames.length ; j++ )
        {
            String tariffName = tariffNames[ j ];
            TariffDataJson tariffRate = null;
            // Linear search; the first tariff with an exactly equal BUSINES_NAME is used, and any
            // duplicates later in the list are ignored.
            for ( int k = 0 ; k < XBTConfig.driverShiftInfo.tariffs.size() ; k++ )
            {
                if ( XBTConfig.driverShiftInfo.tariffs.get( k ).BUSINES_NAME.equals( tariffName ) )
                {
                    tariffRate = XBTConfig.driverShiftInfo.tariffs.get( k );
                    break;
                }
            }
            if ( tariffRate != null )
            {
                // The copy starts from the unexpanded block each time, so tokens filled for one
                // tariff do not carry over to the next.
                String templateString = tariffDetailsBlock;

                while ( templateString.contains( "{" ) )
                {
                    TemplateKey templateKey = extractKey( templateString );
                    templateString = replaceTariffBlockKey( templateString , templateKey , tariffRate );
                }
                tempBuffer.append( templateString );
            }
        }

        return tempBuffer.toString();
    }

    /**
     * Returns the token between the first "{" and the first "}". For "x{DATE,10}y" that is
     * "DATE,10". The caller guarantees a "{" exists. A line with no "}", or whose first "}" comes
     * before its first "{", makes substring throw StringIndexOutOfBoundsException.
     */
    private static TemplateKey extractKey( String str )
    {
        String key = str.substring( str.indexOf( "{" ) + 1 , str.indexOf( "}" ) );

        return new TemplateKey( key );
    }

    /**
     * Fills one tariff copy. Rates are formatted with two decimals in the default locale, so the
     * decimal separator follows the device locale, and tokens it does not know become "XXX".
     */
    private static String replaceTariffBlockKey( String templateString , TemplateKey templateKey ,
                                                 TariffDataJson tariffRate )
    {
        // BASE_CUR appears in every replacer and always shows the configured base currency as
        // returned by Utils.getCurrencyByCode, padded to the key's width.
        if ( templateKey.key.equals( "BASE_CUR" ) )
        {
            templateString = templateString.replace( templateKey.strKey , Utils.padLeft(
                    Utils.getCurrencyByCode( XBTConfig.BASE_CURRENCY ) ,
                    templateKey.padding ) );
        }
        else if ( templateKey.key.equals( "TARIFF_NUM" ) )
        {
            templateString = templateString
                    .replace( templateKey.strKey , Utils.padLeft( tariffRate.BUSINES_NAME , templateKey.padding ) );
        }
        else if ( templateKey.key.equals( "BOARD" ) )
        {
            // BOARD_PRICE, KM_PRICE and MIN_PRICE are printed directly with "%.2f" and are not
            // divided by decimalCorrection, unlike the paycheck amounts in replaceKey.
            templateString = templateString.replace( templateKey.strKey , Utils.padLeft(
                    String.format( Locale.getDefault() , "%.2f" , tariffRate.BOARD_PRICE ) ,
                    templateKey.padding ) );
        }
        else if ( templateKey.key.equals( "DIST_RATE" ) )
        {
            templateString = templateString.replace( templateKey.strKey , Utils.padLeft(
                    String.format( Locale.getDefault() , "%.2f" , tariffRate.KM_PRICE ) ,
                    templateKey.padding ) );
        }
        else if ( templateKey.key.equals( "TIME_RATE" ) )
        {
            templateString = templateString.replace( templateKey.strKey , Utils.padLeft(
                    String.format( Locale.getDefault() , "%.2f" , tariffRate.MIN_PRICE ) ,
                    templateKey.padding ) );
        }
        else
        {
            // The "XXX" placeholder keeps the loop going, because the token is gone, and makes a
            // misspelled key visible on the printout.
            templateString = templateString.replace( templateKey.strKey , "XXX" );
        }
        return templateString;
    }

    /**
     * Fills the mobility block from the mobility payment info. Unknown keys become "XXX", so this
     * never returns an empty string for a non-empty block.
     */
    private static String replaceMobilityKey( String templateString , TemplateKey templateKey ,
                                              MobilityPaymentInfo mobilityPayment )
    {
        if ( templateKey.key.equals( "BASE_CUR" ) )
        {
            templateString = templateString.replace( templateKey.strKey , Utils.padLeft(
                    Utils.getCurrencyByCode( XBTConfig.BASE_CURRENCY ) ,
                    templateKey.padding ) );
        }
        else if ( templateKey.key.equals( "MOB_PRICE" ) )
        {
            // SUM is cast to double before formatting because "%.2f" rejects integer arguments
            // with an IllegalFormatConversionException. It is printed as is, without
            // decimalCorrection scaling.
            templateString = templateString.replace( templateKey.strKey , Utils.padLeft(
                    String.format( Locale.getDefault() , "%.2f" , (double)mobilityPayment.SUM ) ,
                    templateKey.padding ) );
        }
        else if ( templateKey.key.equals( "MOB_DATE" ) )
        {
            templateString = templateString
                    .replace( templateKey.strKey , Utils.padLeft( mobilityPayment.DATE_TIME , templateKey.padding ) );
        }
        else
        {
            templateString = templateString.replace( templateKey.strKey , "XXX" );
        }
        return templateString;
    }

    /**
     * Only the owner and number tokens are recognised; any other token prints "XXX".
     */
    private static String replaceClientPaymentKey( String templateString , TemplateKey templateKey ,
                                                   ClientCardPaymentInfo clientCardPayment )
    {
        if ( templateKey.key.equals( "CL_CARD_OWNER" ) )
        {
            templateString = templateString
                    .replace( templateKey.strKey , Utils.padLeft( clientCardPayment.OWNER , templateKey.padding ) );
        }
        else if ( templateKey.key.equals( "CL_CARD_NR" ) )
        {
            templateString = templateString
                    .replace( templateKey.strKey , Utils.padLeft( clientCardPayment.NUMBER , templateKey.padding ) );
        }
        else
        {
            templateString = templateString.replace( templateKey.strKey , "XXX" );
        }
        return templateString;
    }

    /**
     * Same shape as replaceClientPaymentKey, reading CardName and CardNumber instead of OWNER and
     * NUMBER.
     */
    private static String replaceLpbPaymentKey( String templateString , TemplateKey templateKey ,
                                                LpbPaymentInfo lpbPayment )
    {
        if ( templateKey.key.equals( "LPB_CARD_OWNER" ) )
        {
            templateString = templateString
                    .replace( templateKey.strKey , Utils.padLeft( lpbPayment.CardName , templateKey.padding ) );
        }
        else if ( templateKey.key.equals( "LPB_CARD_NR" ) )
        {
            templateString = templateString
                    .replace( templateKey.strKey , Utils.padLeft( lpbPayment.CardNumber , templateKey.padding ) );
        }
        else
        {
            templateString = templateString.replace( templateKey.strKey , "XXX" );
        }
        return templateString;
    }

    /**
     * Same shape again, over the CardName and CardNumber fields of the given info.
     */
    private static String replaceAlfaBankPaymentKey( String templateString , TemplateKey templateKey ,
                                                     AlfaBankPaymentInfo alfaBankPayment )
    {
        if ( templateKey.key.equals( "ALFABANK_CARD_OWNER" ) )
        {
            templateString = templateString
                    .replace( templateKey.strKey , Utils.padLeft( alfaBankPayment.CardName , templateKey.padding ) );
        }
        else if ( templateKey.key.equals( "ALFABANK_CARD_NR" ) )
        {
            templateString = templateString
                    .replace( templateKey.strKey , Utils.padLeft( alfaBankPayment.CardNumber , templateKey.padding ) );
        }
        else
        {
            templateString = templateString.replace( templateKey.strKey , "XXX" );
        }
        return templateString;
    }

    /**
     * paycheck.pins must be non-null here. POINTS is converted with String.valueOf before padding.
     */
    private static String replacePinsKey( String templateString , TemplateKey templateKey , Paycheck paycheck )
    {
        if ( templateKey.key.equals( "PCARD" ) )
        {
            templateString = templateString.replace( templateKey.strKey , Utils
                    .padLeft( paycheck.pins.NUNBER , templateKey.padding ) );
        }
        else if ( templateKey.key.equals( "PPUNKTI" ) )
        {
            templateString = templateString.replace( templateKey.strKey , Utils
                    .padLeft( String.valueOf( paycheck.pins.POINTS ) , templateKey.padding ) );
        }
        else
        {
            templateString = templateString.replace( templateKey.strKey , "XXX" );
        }
        return templateString;
    }

    /**
     * Central expander for paycheck lines. str starts as "", and conditional keys assign it only
     * when their condition holds, so a failed condition returns "" and the caller drops the line.
     * Keys that call String.format with the line itself treat the rest of the line as a format
     * pattern. Unknown keys become "XXX".
     */
    private static String replaceKey( String templateString , TemplateKey templateKey , Paycheck paycheck ,
                                      boolean isCopy ) throws IllegalFormatException
    {
        String str = "";

        if ( templateKey.key.equals( "BASE_CUR" ) )
        {
            str = templateString.replace( templateKey.strKey , Utils.padLeft(
                    Utils.getCurrencyByCode( XBTConfig.BASE_CURRENCY ) ,
                    templateKey.padding ) );
        }
        else if ( templateKey.key.equals( "NUM" ) )
        {
            // A non-zero manual receipt number takes precedence over RECEIPT_NUM. Zero means no
            // manual number was set.
            if ( paycheck.MAN_RECEIPT_NUM != 0 )
            {
                str = templateString.replace( templateKey.strKey , Utils.padLeft( String.valueOf( paycheck
                        .MAN_RECEIPT_NUM ) , templateKey.padding ) );
            }
            else
            {
                str = templateString.replace( templateKey.strKey , Utils.padLeft( String.valueOf( paycheck
                        .RECEIPT_NUM ) , templateKey.padding ) );
            }
        }
        else if ( templateKey.key.equals( "HEADER" ) )
        {
            // The token is replaced with a fixed two-byte string built from this byte array using
            // the platform default charset.
            str = templateString.replace( templateKey.strKey , new String( new byte[] { 0x4, 0x30 } ) );
        }
        else if ( templateKey.key.equals( "CPY" ) )
        {
            // The token is erased only on copies. On an original, str stays "" and the whole line
            // vanishes, so {CPY} lines print only on copies.
            if ( isCopy )
            {
                str = templateString.replace( templateKey.strKey , "" );
            }
        }
        else if ( templateKey.key.equals( "TIME1" ) )
        {
            str = templateString.replace( templateKey.strKey , Utils.padLeft( paycheck.START_TIME , templateKey
                    .padding ) );
        }
        else if ( templateKey.key.equals( "TIME2" ) )
        {
            str = templateString.replace( templateKey.strKey , Utils.padLeft( paycheck.END_TIME , templateKey
                    .padding ) );
        }
        else if ( templateKey.key.equals( "DATE" ) )
        {
            str = templateString.replace( templateKey.strKey , Utils.padLeft( paycheck.DATE , templateKey.padding ) );
        }
        else if ( templateKey.key.equals( "VEL" ) )
        {
            str = templateString
                    .replace( templateKey.strKey , Utils.padLeft( String.valueOf( paycheck.MAX_VEL ) , templateKey
                            .padding ) );
        }
        else if ( templateKey.key.equals( "TAX_NUM" ) )
        {
            // A non-zero XBTConfig.TAX_MANUAL_SN overrides the serial stored in the paycheck, for
            // every receipt built while it is set.
            if ( XBTConfig.TAX_MANUAL_SN == 0 )
            {
                str = templateString
                        .replace( templateKey.strKey , Utils.padLeft( String.valueOf( paycheck.TAXIMETER_SN ) ,
                                                                      templateKey.padding ) );
            }
            else
            {
                str = templateString
                        .replace( templateKey.strKey , Utils.padLeft( String.valueOf( XBTConfig.TAX_MANUAL_SN ) ,
                                                                      templateKey.padding ) );
            }
        }
        else if ( templateKey.key.equals( "CAR_NUM" ) )
        {
            str = templateString
                    .replace( templateKey.strKey , Utils.padLeft( String.valueOf( paycheck.CAR_REG_NUM ) ,
                                                                  templateKey.padding ) );
        }
        else if ( templateKey.key.equals( "CAR_PREFIX" ) )
        {
            str = templateString
                    .replace( templateKey.strKey , Utils.padLeft( String.valueOf( paycheck.CAR_REG_PREFIX ) ,
                                                                  templateKey.padding ) );
        }
        else if ( templateKey.key.equals( "CAR" ) )
        {
            str = templateString.replace( templateKey.strKey , Utils.padLeft( paycheck.CAR_NUM , templateKey.padding ) );
        }
        else if ( templateKey.key.equals( "DR_NUM" ) )
        {
            str = templateString.replace( templateKey.strKey , Utils.padLeft( String.valueOf( paycheck.DRIVER_NUM ) ,
                                                                              templateKey.padding ) );
        }
        else if ( templateKey.key.equals( "DRIVER" ) )
        {
            str = templateString
                    .replace( templateKey.strKey , Utils.padLeft( paycheck.DRIVER_NAME , templateKey.padding ) );
        }
        else if ( templateKey.key.equals( "LICENSE" ) )
        {
            // LICENSE, REG_CODE and VAT each print only when the shift value is non-null and
            // non-empty; otherwise their line is dropped.
            if ( ( XBTConfig.driverShiftInfo.license != null ) && !XBTConfig.driverShiftInfo.license.equals( "" ) )
            {
                str = templateString
                        .replace( templateKey.strKey , Utils.padLeft( XBTConfig.driverShiftInfo.license ,
                                                                      templateKey.padding ) );
            }
        }
        else if ( templateKey.key.equals( "REG_CODE" ) )
        {
            if ( ( XBTConfig.driverShiftInfo.regCode != null ) && !XBTConfig.driverShiftInfo.regCode.equals( "" ) )
            {
                str = templateString
                        .replace( templateKey.strKey , Utils.padLeft( XBTConfig.driverShiftInfo.regCode ,
                                                                      templateKey.padding ) );
            }
        }
        else if ( templateKey.key.equals( "VAT" ) )
        {
            if ( ( XBTConfig.driverShiftInfo.vat != null ) && !XBTConfig.driverShiftInfo.vat.equals( "" ) )
            {
                str = templateString
                        .replace( templateKey.strKey , Utils.padLeft( XBTConfig.driverShiftInfo.vat ,
                                                                      templateKey.padding ) );
            }
        }
        else if ( templateKey.key.equals( "KM" ) )
        {
            // Distance is shown with one decimal place in the default locale and is not scaled by
            // decimalCorrection.
            str = templateString.replace( templateKey.strKey , Utils.padLeft( String.format( Locale.getDefault() ,
                                                                                             "%.1f" , paycheck
                                                                                                     .DISTANCE ) ,
                                                                              templateKey.padding ) );
        }
        else if ( templateKey.key.equals( "ADDR_FROM" ) )
        {
            // An empty address prints as a fixed run of dots instead of being padded. ADDR_FROM
            // must be non-null here, or equals throws a NullPointerException.
            if ( paycheck.ADDR_FROM.equals( "" ) )
            {
                str = templateString.replace( templateKey.strKey , "......................" );
            }
            else
            {
                str = templateString
                        .replace( templateKey.strKey , Utils.padLeft( paycheck.ADDR_FROM , templateKey.padding ) );
            }
        }
        else if ( templateKey.key.equals( "ADDR_TO" ) )
        {
            if ( paycheck.ADDR_TO.equals( "" ) )
            {
                str = templateString.replace( templateKey.strKey , "......................" );
            }
            else
            {
                str = templateString
                        .replace( templateKey.strKey , Utils.padLeft( paycheck.ADDR_TO , templateKey.padding ) );
            }
        }
        else if ( templateKey.key.equals( "WAYPOINTS" ) )
        {
            // The waypoints line is dropped when getWaypoints returns an empty string; that result
            // must not be null.
            String waypoints = paycheck.getWaypoints();
            if ( !waypoints.equals( "" ) )
            {
                str = templateString
                        .replace( templateKey.strKey , Utils.padLeft( waypoints , templateKey.padding ) );
            }
        }
        else if ( templateKey.key.equals( "TARIFF_LIST" ) )
        {
            // A fixed-price trip hides the tariff list line even when tariffs are recorded.
            if ( !TextUtils.isEmpty( paycheck.TARIFF_LIST ) && !paycheck.isFixedPrice() )
            {
                str = templateString.replace( templateKey.strKey , Utils.padLeft( String.valueOf( paycheck
                                                                                          .TARIFF_LIST ) ,
                                                                                  templateKey.padding ) );
            }
        }
        else if ( templateKey.key.equals( "BOARDING" ) )
        {
            if ( ( paycheck.BOARDING != 0 ) && !paycheck.isFixedPrice() )
            {
                // The token is removed first, then the remaining line is used as the format
                // pattern with two arguments: currency and amount. For example, with
                // decimalCorrection 100 and a decformat of "%.2f", the line "{BOARDING}Start %s
                // %s" with BOARDING 150 becomes "Start <currency> 1.50".
                str = templateString.replace( templateKey.strKey , "" );

                str = String.format( str , Utils.getCurrencyByCode( XBTConfig.BASE_CURRENCY ) ,
                                     String.format( Locale.getDefault() , XBTConfig.decformat , paycheck
                                             .BOARDING / XBTConfig.decimalCorrection ) );
            }
        }
        else if ( templateKey.key.equals( "T_KM_TITLE" ) )
        {
            // The title and detail keys print only when detailed tariff data exists and the
            // relevant fare part is non-empty. These are exactly the cases in which the tariff
            // block is suppressed in the prepare methods.
            if ( ( paycheck.tariffDetails != null ) && paycheck.tariffDetails.HAS_TARIFF_DETAILS )
            {
                if ( !paycheck.tariffDetails.DIST_FARE.isEmpty() )
                {
                    str = templateString.replace( templateKey.strKey , "" );

                    str = String.format( str , Utils.getCurrencyByCode( XBTConfig.BASE_CURRENCY ) );
                }
            }
        }
        else if ( templateKey.key.equals( "T_KM_DETAILS" ) )
        {
            if ( ( paycheck.tariffDetails != null ) && paycheck.tariffDetails.HAS_TARIFF_DETAILS )
            {
                if ( !paycheck.tariffDetails.DIST_FARE.isEmpty() )
                {
                    str = templateString.replace( templateKey.strKey , "" );

                    // The pattern receives five arguments in this order: tariff ID, distance,
                    // rate, currency and formatted price. A pattern with fewer placeholders
                    // ignores the extras, while one with more throws, and the line is dropped.
                    str = String.format( str , paycheck.tariffDetails.ID , paycheck.tariffDetails.DIST_FARE.KM ,
                                         paycheck.tariffDetails.DIST_FARE.RATE ,
                                         Utils.getCurrencyByCode( XBTConfig.BASE_CURRENCY ) ,
                                         String.format( Locale.getDefault() , XBTConfig.decformat , paycheck
                                                 .tariffDetails.DIST_FARE.PRICE ) );
                }
            }
        }
        else if ( templateKey.key.equals( "T_MIN_TITLE" ) )
        {
            if ( ( paycheck.tariffDetails != null ) && paycheck.tariffDetails.HAS_TARIFF_DETAILS )
            {
                if ( !paycheck.tariffDetails.TIME_FARE.isEmpty() )
                {
                    str = templateString.replace( templateKey.strKey , "" );

                    str = String.format( str , Utils.getCurrencyByCode( XBTConfig.BASE_CURRENCY ) );
                }
            }
        }
        else if ( templateKey.key.equals( "T_MIN_DETAILS" ) )
        {
            if ( ( paycheck.tariffDetails != null ) && paycheck.tariffDetails.HAS_TARIFF_DETAILS )
            {
                if ( !paycheck.tariffDetails.TIME_FARE.isEmpty() )
                {
                    str = templateString.replace( templateKey.strKey , "" );

                    // Same five-argument order as T_KM_DETAILS, with TIME_FARE.getTime() supplying
                    // the quantity.
                    str = String.format( str , paycheck.tariffDetails.ID , paycheck.tariffDetails.TIME_FARE.getTime() ,
                                         paycheck.tariffDetails.TIME_FARE.RATE ,
                                         Utils.getCurrencyByCode( XBTConfig.BASE_CURRENCY ) ,
                                         String.format( Locale.getDefault() , XBTConfig.decformat , paycheck
                                                 .tariffDetails.TIME_FARE.PRICE ) );
                }
            }
        }
        else if ( templateKey.key.equals( "TIME_PRICE" ) )
        {
            // TIME_PRICE and DIST_PRICE are the complement of the detailed keys. They print only
            // when tariffDetails exists but has no detailed breakdown, and are dropped when
            // tariffDetails is null.
            if ( ( paycheck.tariffDetails != null ) && !paycheck.tariffDetails.HAS_TARIFF_DETAILS )
            {
                str = templateString.replace( templateKey.strKey , "" );

                str = String.format( str , Utils.getCurrencyByCode( XBTConfig.BASE_CURRENCY ) ,
                                     String.format( Locale.getDefault() , XBTConfig.decformat , paycheck
                                             .tariffDetails.TIME_FARE.PRICE ) );
            }
        }
        else if ( templateKey.key.equals( "DIST_PRICE" ) )
        {
            if ( ( paycheck.tariffDetails != null ) && !paycheck.tariffDetails.HAS_TARIFF_DETAILS )
            {
                str = templateString.replace( templateKey.strKey , "" );

                str = String.format( str , Utils.getCurrencyByCode( XBTConfig.BASE_CURRENCY ) ,
                                     String.format( Locale.getDefault() , XBTConfig.decformat , paycheck
                                             .tariffDetails.DIST_FARE.PRICE ) );
            }
        }
        else if ( templateKey.key.equals( "FARE" ) )
        {
            // The fare shown adds FARE_WD to FARE before scaling. For example, FARE 900 plus
            // FARE_WD 100 with decimalCorrection 100 gives 10.00 under a "%.2f" decformat.
            str = templateString.replace( templateKey.strKey , Utils.padLeft( String.format( Locale.getDefault() ,
                                                                                             XBTConfig.decformat , (
                                                                                                                           paycheck.FARE + paycheck.FARE_WD ) /
                                                                                                                   XBTConfig
                                                                                                                           .decimalCorrection ) ,
                                                                              templateKey.padding ) );
        }
        else if ( templateKey.key.equals( "EXTRA" ) )
        {
            // The extras line appears only when EXTRA is non-zero. It then shows EXTRA plus
            // EXTRA_WD, scaled by decimalCorrection.
            if ( paycheck.EXTRA != 0 )
            {
                str = templateString.replace( templateKey.strKey , Utils.padLeft( String.format( Locale.getDefault() ,
                                                                                                 XBTConfig.decformat ,
                                                                                                 ( paycheck.EXTRA + paycheck.EXTRA_WD ) /
                                                                                                         XBTConfig.decimalCorrection ) ,
                                                                                  templateKey.padding ) );
            }
        }
        else if ( templateKey.key.equals( "EXTRA_LIST" ) )
        {
            if ( ( paycheck.extrasList != null ) && ( paycheck.extrasList.size() != 0 ) )
            {
                // After the token is removed, the rest of the line must hold exactly two parts
                // separated by one "-". For example, "{EXTRA_LIST}a - b" passes "a" and "b" to
                // getPredefinedExtras, whose result replaces the whole line. Any other shape
                // prints nothing.
                templateString = templateString.replace( templateKey.strKey , "" );
                String[] ends = templateString.split( "-" );
                if ( ends.length == 2 )
                {
                    String redClass = ends[ 0 ].trim();
                    String greenClass = ends[ 1 ].trim();
                    str = paycheck.getPredefinedExtras( redClass , greenClass );
                }
                else
                {
                    str = "";
                }
            }
        }
        else if ( templateKey.key.equals( "DISCOUNT_CARD" ) )
        {
            if ( !paycheck.DISCOUNT_CARD.equals( "" ) )
            {
                str = templateString
                        .replace( templateKey.strKey , Utils.padLeft( paycheck.DISCOUNT_CARD , templateKey.padding ) );
            }
        }
        else if ( templateKey.key.equals( "LDISCOUNT" ) )
        {
            if ( paycheck.CLIENT_DISCOUNT != 0 )
            {
                str = templateString.replace( templateKey.strKey , Utils
                        .padLeft( String.valueOf( paycheck.CLIENT_DISCOUNT ) , templateKey.padding ) );
            }
        }
        else if ( templateKey.key.equals( "DSC_SUM" ) )
        {
            // The discount sum is FARE_WD plus EXTRA_WD, scaled the same way as FARE and EXTRA.
            str = templateString.replace( templateKey.strKey , Utils.padLeft( String.format( Locale.getDefault() ,
                                                                                             XBTConfig.decformat , (
                                                                                                                           paycheck.FARE_WD + paycheck.EXTRA_WD ) /
                                                                                                                   XBTConfig
                                                                                                                           .decimalCorrection ) ,
                                                                              templateKey.padding ) );
        }
        else if ( templateKey.key.equals( "SUMMA" ) )
        {
            // SUMMA adds FARE and EXTRA without their _WD parts, while FARE and EXTRA above each
            // include them.
            str = templateString.replace( templateKey.strKey , Utils.padLeft( String.format( Locale.getDefault() ,
                                                                                             XBTConfig.decformat , (
                                                                                                                           paycheck.FARE + paycheck.EXTRA ) /
                                                                                                                   XBTConfig
                                                                                                                           .decimalCorrection ) ,
                                                                              templateKey.padding ) );
        }
        else if ( templateKey.key.equals( "PVN" ) )
        {
            str = templateString.replace( templateKey.strKey , Utils
                    .padLeft( String.format( Locale.getDefault() , XBTConfig.decformat ,
                                             paycheck.getPvnAmount() /
                                                     XBTConfig.decimalCorrection ) ,
                              templateKey.padding ) );
        }
        else if ( templateKey.key.equals( "PVNPERCENT" ) )
        {
            // When both license and registration code are set, the percentage also needs a VAT
            // value, and is dropped otherwise. When either of the first two is missing, the
            // percentage always prints.
            if ( ( XBTConfig.driverShiftInfo.license != null ) && !XBTConfig.driverShiftInfo.license.equals( "" ) &&
                    ( XBTConfig.driverShiftInfo.regCode != null ) && !XBTConfig.driverShiftInfo.regCode.equals( "" ) )
            {
                if ( ( XBTConfig.driverShiftInfo.vat != null ) && !XBTConfig.driverShiftInfo.vat.equals( "" ) )
                {
                    str = templateString.replace( templateKey.strKey , Utils
                            .padLeft( String.valueOf( paycheck.PVN ) , templateKey.padding ) );
                }
            }
            else
            {
                str = templateString.replace( templateKey.strKey , Utils
                        .padLeft( String.valueOf( paycheck.PVN ) , templateKey.padding ) );
            }
        }
        else if ( templateKey.key.equals( "SUMMA_BEZ_PVN" ) )
        {
            if ( ( XBTConfig.driverShiftInfo.license != null ) && !XBTConfig.driverShiftInfo.license.equals( "" ) &&
                    ( XBTConfig.driverShiftInfo.regCode != null ) && !XBTConfig.driverShiftInfo.regCode.equals( "" ) )
            {
                if ( ( XBTConfig.driverShiftInfo.vat != null ) && !XBTConfig.driverShiftInfo.vat.equals( "" ) )
                {
                    // Only getPvnAmount() is divided by decimalCorrection; TOTAL_PRICE is used as
                    // is, the same as KOPA prints it. For example, with TOTAL_PRICE 12.10, a PVN
                    // amount of 210 and decimalCorrection 100, the result is 10.00.
                    str = templateString.replace( templateKey.strKey , Utils.padLeft( String.format( Locale
                                                                                                            .getDefault() ,
                                                                                                     XBTConfig.decformat ,
                                                                                                     paycheck
                                                                                                             .TOTAL_PRICE -
                                                                                                             paycheck
                                                                                                                     .getPvnAmount() /
                                                                                                                     XBTConfig
                                                                                                                             .decimalCorrection ) ,
                                                                                      templateKey.padding ) );
                }
            }
            else
            {
                str = templateString.replace( templateKey.strKey , Utils.padLeft( String.format( Locale.getDefault() ,
                                                                                                 XBTConfig.decformat ,
                                                                                                 paycheck
                                                                                                         .TOTAL_PRICE -
                                                                                                         paycheck.getPvnAmount() /
                                                                                                                 XBTConfig
                                                                                                                         .decimalCorrection ) ,
                                                                                  templateKey.padding ) );
            }
        }
        else if ( templateKey.key.equals( "TIPS" ) )
        {
            if ( paycheck.TIPS != 0 )
            {
                str = templateString.replace( templateKey.strKey , Utils.padLeft( String.format( Locale.getDefault() ,
                                                                                                 XBTConfig.decformat ,
                                                                                                 paycheck.TIPS /
                                                                                                         XBTConfig.decimalCorrection ) ,
                                                                                  templateKey.padding ) );

            }
        }
        else if ( templateKey.key.equals( "KOPA" ) )
        {
            // KOPA and ALT_KOPA print the stored totals directly, with no decimalCorrection
            // division.
            str = templateString.replace( templateKey.strKey , Utils.padLeft( String.format( Locale.getDefault() ,
                                                                                             XBTConfig.decformat ,
                                                                                             paycheck.TOTAL_PRICE ) ,
                                                                              templateKey.padding ) );
        }
        else if ( templateKey.key.equals( "ALT_KOPA" ) )
        {
            str = templateString.replace( templateKey.strKey , Utils.padLeft( String.format( Locale.getDefault() ,
                                                                                             XBTConfig.decformat ,
                                                                                             paycheck.ALT_PRICE ) ,
                                                                              templateKey.padding ) );
        }
        else if ( templateKey.key.equals( "ALT_CUR" ) )
        {
            str = templateString.replace( templateKey.strKey , Utils.padLeft(
                    Utils.getCurrencyByCode( XBTConfig.ALT_CURRENCY ) ,
                    templateKey.padding ) );
        }
        else if ( templateKey.key.equals( "PAY_EXTERNAL" ) )
        {
            // These payment keys just erase themselves, so their line prints only for the matching
            // payment code: 5 here, then 7, 8, 111, 9 and 10. Any other code drops the line.
            if ( paycheck.PAYMENT == 5 )
            {
                str = templateString.replace( templateKey.strKey , "" );
            }
        }
        else if ( templateKey.key.equals( "CLIENT_NAME" ) )
        {
            if ( !TextUtils.isEmpty( paycheck.CLIENT_NAME ) )
            {
                str = templateString
                        .replace( templateKey.strKey , Utils.padLeft( paycheck.CLIENT_NAME , templateKey.padding ) );
            }
        }
        else if ( templateKey.key.equals( "SIG" ) )
        {
            // SIG prints its line only when a client name is present, the same condition as
            // CLIENT_NAME.
            if ( !TextUtils.isEmpty( paycheck.CLIENT_NAME ) )
            {
                str = templateString.replace( templateKey.strKey , "" );
            }
        }
        else if ( templateKey.key.equals( "PAY_CLICKTAXI_LPB" ) )
        {
            if ( paycheck.PAYMENT == 7 )
            {
                str = templateString.replace( templateKey.strKey , "" );
            }
        }
        else if ( templateKey.key.equals( "PAY_CLICKTAXI_ALFABANK" ) )
        {
            if ( paycheck.PAYMENT == 8 )
            {
                str = templateString.replace( templateKey.strKey , "" );
            }
        }
        else if ( templateKey.key.equals( "PAY_MULTIPAYMENT" ) )
        {
            if ( paycheck.PAYMENT == 111 )
            {
                str = templateString.replace( templateKey.strKey , "" );
            }
        }
        else if ( templateKey.key.equals( "PAY_PAYME" ) )
        {
            if ( paycheck.PAYMENT == 9 )
            {
                str = templateString.replace( templateKey.strKey , "" );
            }
        }
        else if ( templateKey.key.equals( "PAY_VOUCHER" ) )
        {
            if ( paycheck.PAYMENT == 10 )
            {
                str = templateString.replace( templateKey.strKey , "" );
            }
        }
        else if ( templateKey.key.equals( "FOOTER" ) )
        {
            // Same mechanism as HEADER, with a different second byte.
            str = templateString.replace( templateKey.strKey , new String( new byte[] { 0x4, 0x31 } ) );
        }
        else
        {
            // An unrecognised key becomes "XXX" instead of removing the line, which keeps
            // misspelled keys visible on the printout.
            str = templateString.replace( templateKey.strKey , "XXX" );
        }
        return str;
    }

    /**
     * Fills RSO receipt lines. Nearly every key removes itself and then uses the rest of the line
     * as a String.format pattern. The PAY_* keys only erase themselves when the payment type
     * matches. Any other key, and any unmatched payment type, leaves str as "", which drops the
     * line or block. Card keys cast passenger.paymentInfo to the type named by the key.
     */
    private static String replaceRsoKey( String templateString , TemplateKey templateKey , RSPassenger passenger ,
                                         RSReceipt receipt , Paycheck paycheck ) throws IllegalFormatException
    {
        String str = "";

        if ( templateKey.key.equals( "TRIPDATE" ) )
        {
            str = templateString.replace( templateKey.strKey , "" );

            // The line receives three arguments in order: start time, end time and date. For
            // example, "{TRIPDATE}%s-%s %s".
            str = String.format( str , paycheck.START_TIME , paycheck.END_TIME , paycheck.DATE );
        }
        else if ( templateKey.key.equals( "TAXNUM" ) )
        {
            str = templateString.replace( templateKey.strKey , "" );

            str = String.format( str , paycheck.TAXIMETER_SN );
        }
        else if ( templateKey.key.equals( "CARNUM" ) )
        {
            str = templateString.replace( templateKey.strKey , "" );

            // A non-null receipt overrides the car prefix, car and driver name and both addresses.
            // The registration number and driver number always come from the paycheck.
            if ( receipt != null )
            {
                str = String.format( str , receipt.carPrefix , paycheck.CAR_REG_NUM );
            }
            else
            {
                str = String.format( str , paycheck.CAR_REG_PREFIX , paycheck.CAR_REG_NUM );
            }
        }
        else if ( templateKey.key.equals( "CARBOARD" ) )
        {
            str = templateString.replace( templateKey.strKey , "" );

            if ( receipt != null )
            {
                str = String.format( str , receipt.car );
            }
            else
            {
                str = String.format( str , paycheck.CAR_NUM );
            }
        }
        else if ( templateKey.key.equals( "DRIVER" ) )
        {
            str = templateString.replace( templateKey.strKey , "" );

            str = String.format( str , paycheck.DRIVER_NUM );
        }
        else if ( templateKey.key.equals( "DRIVERNAME" ) )
        {
            str = templateString.replace( templateKey.strKey , "" );

            if ( receipt != null )
            {
                str = String.format( str , receipt.driver );
            }
            else
            {
                str = String.format( str , paycheck.DRIVER_NAME );
            }
        }
        else if ( templateKey.key.equals( "ADDR_FROM" ) )
        {
            str = templateString.replace( templateKey.strKey , "" );

            if ( receipt != null )
            {
                str = String.format( str , receipt.addrFrom );
            }
            else
            {
                str = String.format( str , paycheck.ADDR_FROM );
            }
        }
        else if ( templateKey.key.equals( "ADDR_TO" ) )
        {
            str = templateString.replace( templateKey.strKey , "" );

            if ( receipt != null )
            {
                str = String.format( str , receipt.addrTo );
            }
            else
            {
                str = String.format( str , paycheck.ADDR_TO );
            }
        }
        else if ( templateKey.key.equals( "SLOTS" ) )
        {
            str = templateString.replace( templateKey.strKey , "" );

            str = String.format( str , passenger.Slots );
        }
        else if ( templateKey.key.equals( "SUMMA" ) )
        {
            str = templateString.replace( templateKey.strKey , "" );

            // passenger.price is formatted as is with decformat and is not divided by
            // decimalCorrection.
            str = String.format( str , Utils.getCurrencyByCode( XBTConfig.BASE_CURRENCY ) ,
                                 String.format( Locale
                                                        .getDefault() , XBTConfig.decformat , passenger.price ) );
        }
        else if ( templateKey.key.equals( "SUMMA_BEZ_PVN" ) )
        {
            str = templateString.replace( templateKey.strKey , "" );

            // The price is turned into minor units by rounding for getPvnAmount, and the result is
            // scaled back. For example, with price 12.10 and decimalCorrection 100, 1210 is passed
            // in, and the returned amount divided by 100 is subtracted from 12.10.
            str = String.format( str , Utils.getCurrencyByCode( XBTConfig.BASE_CURRENCY ) , String.format( Locale
                                                                                                                  .getDefault() ,
                                                                                                          XBTConfig.decformat ,
                                                                                                          passenger
                                                                                                                  .price -
                                                                                                                  Utils.getPvnAmount( (int) Math.round( passenger.price * XBTConfig.decimalCorrection ) , paycheck.PVN , XBTConfig.decimalCorrection ) / XBTConfig.decimalCorrection ) );
        }
        else if ( templateKey.key.equals( "PVN" ) )
        {
            str = templateString.replace( templateKey.strKey , "" );

            // The line receives three arguments: the PVN percentage as text, the currency and the
            // PVN amount, computed from the passenger price the same way as in SUMMA_BEZ_PVN.
            str = String.format( str , String.valueOf( paycheck.PVN ) ,
                    Utils.getCurrencyByCode( XBTConfig.BASE_CURRENCY ) , String.format( Locale.getDefault() ,
                            XBTConfig.decformat , Utils.getPvnAmount( (int) Math.round( passenger.price * XBTConfig.decimalCorrection ), paycheck.PVN, XBTConfig.decimalCorrection ) / XBTConfig.decimalCorrection ) );
        }
        else if ( templateKey.key.equals( "PAY_CASH" ) )
        {
            // Payment types 1, 666 and 777 all keep the cash line.
            if ( ( passenger.PaymentType == 1 ) || ( passenger.PaymentType == 666 ) || ( passenger.PaymentType == 777 ) )
            {
                str = templateString.replace( templateKey.strKey , "" );
            }
        }
        else if ( templateKey.key.equals( "PAY_CLIENT_CARD" ) )
        {
            if ( ( passenger.PaymentType == 4 ) || ( passenger.PaymentType == 100 ) )
            {
                str = templateString.replace( templateKey.strKey , "" );
            }
        }
        else if ( templateKey.key.equals( "PAY_CLICKTAXI_LPB" ) )
        {
            if ( passenger.PaymentType == 7 )
            {
                str = templateString.replace( templateKey.strKey , "" );
            }
        }
        else if ( templateKey.key.equals( "PAY_CLICKTAXI_ALFABANK" ) )
        {
            if ( passenger.PaymentType == 8 )
            {
                str = templateString.replace( templateKey.strKey , "" );
            }
        }
        else if ( templateKey.key.equals( "LPB_CARD" ) )
        {
            str = templateString.replace( templateKey.strKey , "" );

            // This cast requires paymentInfo to be an LpbPaymentInfo. Otherwise it throws
            // ClassCastException, which is not caught by any caller.
            str = String.format( str , ( (LpbPaymentInfo)passenger.paymentInfo ).CardName ,
                                 ( (LpbPaymentInfo)passenger.paymentInfo ).CardNumber );
        }
        else if ( templateKey.key.equals( "ALFABANK_CARD" ) )
        {
            str = templateString.replace( templateKey.strKey , "" );

            str = String.format( str , ( (AlfaBankPaymentInfo)passenger.paymentInfo ).CardName ,
                                 ( (AlfaBankPaymentInfo)passenger.paymentInfo ).CardNumber );
        }
        else if ( templateKey.key.equals( "CL_CARD" ) )
        {
            str = templateString.replace( templateKey.strKey , "" );

            str = String.format( str , ( (ClientCardPaymentInfo)passenger.paymentInfo ).OWNER ,
                                 ( (ClientCardPaymentInfo)passenger.paymentInfo ).NUMBER );
        }
        // With no fallback branch, str is still "" here for any unhandled key or unmet payment
        // condition.
        return str;
    }

    /**
     * A parsed token. key is the name, strKey is the exact text to replace, and padding is the
     * width handed to Utils.padLeft, with 0 when none is given.
     */
    private static class TemplateKey
    {
        public String key;
        public String strKey;
        public int padding;

        public TemplateKey( String key )
        {
            // strKey is rebuilt from the raw text, including any padding suffix, so "{DATE,10}" is
            // replaced as a whole.
            strKey = "{" + key + "}";
            if ( key.contains( "," ) )
            {
                // Only the first comma splits name and padding. "DATE,10" gives key "DATE" and
                // padding 10, while "A,1,2" fails to parse "1,2" and falls back to 0.
                this.key = key.substring( 0 , key.indexOf( "," ) );
                try
                {
                    padding = Integer.parseInt( key.substring( key.indexOf( "," ) + 1 ) );
                }
                catch ( NumberFormatException e )
                {
                    // A bad padding is logged and replaced by 0, so the key is still substituted
                    // instead of failing the line.
                    Log.e( TAG , "Cannot parse padding, using default - " + key , e );
                    padding = 0;
                }
            }
            else
            {
                this.key = key;
                padding = 0;
            }
        }
    }
}
