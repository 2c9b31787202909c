/*
 * Maps a catch-up format name to an integer code, checks that the code, template and delay fit
 * together, and turns the template into a playback URL for one programme. Callers construct it
 * from the format name, set template and delayMillis, call validate, then call buildUrl with
 * start, stop and current times in milliseconds. buildUrl first fills the fixed ${start},
 * ${timestamp} and ${offset} placeholders with seconds. It then repeatedly calls expandFunction,
 * which replaces the leftmost ${(name[+/-hours])args} placeholder by passing args to expandDate or
 * expandDuration. getFormatName maps the code back to its name.
 */
package com.valsano.perfectplayer.catchup;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class CatchupUrlTemplate {
    /**
     * Stays 0 when the constructor gets an unmatched or null name, and validate returns null for
     * 0.
     */
    public int format = 0;
    public String template = null;
    /**
     * A negative value on entry to validate is treated as "no delay" and clamped to 0; format 4
     * overwrites it from the template.
     */
    public long delayMillis = 0;

    /**
     * Matching ignores case, so "XC" gives 3, and getFormatName later returns the lowercase
     * spelling.
     */
    public CatchupUrlTemplate(String formatString) {
        if ("default".equalsIgnoreCase(formatString))
            format = 1;
        else if ("append".equalsIgnoreCase(formatString))
            format = 2;
        else if ("xc".equalsIgnoreCase(formatString))
            format = 3;
        else if ("ez-ts".equalsIgnoreCase(formatString))
            format = 4;
        else if ("flussonic".equalsIgnoreCase(formatString))
            format = 5;
        else if ("fs".equalsIgnoreCase(formatString))
            format = 6;
        else if ("unknown".equalsIgnoreCase(formatString))
            format = 1000;
    }

    /**
     * Expand custom function format. Custom format is ${(function_name[+/-hours])function_arguments}
     * @return string with substituted custom function or null if format is invalid
     */
    private String expandFunction(String url, long startTime, long stopTime, long currentTime) {
        // Returning null from any check here makes buildUrl stop its loop and return null for the
        // whole URL.
        int customFuncStartPos = url.indexOf("${(");
        if (customFuncStartPos < 0)
            return null;
        int customFuncEndFuncPos = url.indexOf(")", customFuncStartPos);
        // The ")" must sit at least one character after "${(", so the name part is never empty;
        // for "x${(b-2)yyyyMMdd}" the start is 1 and ")" is at 7, which passes the limit of 5.
        if (customFuncEndFuncPos < customFuncStartPos + 4)
            return null;
        int customFuncEndPos = url.indexOf("}", customFuncEndFuncPos);
        // The "}" must follow ")" by at least two positions, so the argument pattern holds at
        // least one character.
        if (customFuncEndPos < customFuncEndFuncPos + 2)
            return null;
        // A second "${(" before the closing brace means nested placeholders, which are rejected.
        int customFuncStartPos2 = url.indexOf("${(", customFuncStartPos + 3);
        if (customFuncStartPos2 >= 0 && customFuncStartPos2 <= customFuncEndPos)
            return null;

        // In the example above, args become "yyyyMMdd" and the name part becomes "b-2".
        String customFuncArgs = url.substring(customFuncEndFuncPos + 1, customFuncEndPos);
        String customFuncNameAndArg = url.substring(customFuncStartPos + 3, customFuncEndFuncPos);

        // separate source function name and it's argument
        int argStartPos = customFuncNameAndArg.indexOf("+");
        if (argStartPos < 0)
            argStartPos = customFuncNameAndArg.indexOf("-");
        int argMultiplier = 0;
        // Position 0 is not a split, so a name that starts with a sign is left whole and then
        // fails the switch. For "b-2" the split is at 1: parseInt("-2") gives -2 hours and the
        // name becomes "b". For "b+x" the hour shift falls back to 0, but the name is still cut to
        // "b".
        if (argStartPos > 0) {
            try {
                argMultiplier = Integer.parseInt(customFuncNameAndArg.substring(argStartPos));
            } catch (NumberFormatException e) {
                argMultiplier = 0;
            }
            customFuncNameAndArg = customFuncNameAndArg.substring(0, argStartPos);
        }

        GregorianCalendar calendar = (GregorianCalendar) Calendar.getInstance();
        String expandedCustomFunc;
        // GMT started program
        switch (customFuncNameAndArg) {
            // The "u" cases switch the calendar to UTC before setting the time, so the fields read
            // in expandDate are UTC values; the other cases keep the default zone.
            case "bu":
                calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                calendar.setTime(new Date(startTime));
                if (argMultiplier != 0) {
                    // The shift is applied in hours, so "b-2" reads the fields two hours before
                    // the programme start.
                    calendar.add(Calendar.HOUR_OF_DAY, argMultiplier);
                    expandedCustomFunc = expandDate(customFuncArgs, calendar);
                }
                else
                    expandedCustomFunc = expandDate(customFuncArgs, calendar);
                break;
            // local started programme
            case "b":
                calendar.setTime(new Date(startTime));
                if (argMultiplier != 0) {
                    calendar.add(Calendar.HOUR_OF_DAY, argMultiplier);
                    expandedCustomFunc = expandDate(customFuncArgs, calendar);
                }
                else
                    expandedCustomFunc = expandDate(customFuncArgs, calendar);
                break;
            // GMT ended programme
            case "eu":
                calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                calendar.setTime(new Date(stopTime));
                if (argMultiplier != 0) {
                    calendar.add(Calendar.HOUR_OF_DAY, argMultiplier);
                    expandedCustomFunc = expandDate(customFuncArgs, calendar);
                }
                else
                    expandedCustomFunc = expandDate(customFuncArgs, calendar);
                break;
            // local ended programme
            case "e":
                calendar.setTime(new Date(stopTime));
                if (argMultiplier != 0) {
                    calendar.add(Calendar.HOUR_OF_DAY, argMultiplier);
                    expandedCustomFunc = expandDate(customFuncArgs, calendar);
                }
                else
                    expandedCustomFunc = expandDate(customFuncArgs, calendar);
                break;
            // GMT now
            case "nu":
                calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                calendar.setTime(new Date(currentTime));
                if (argMultiplier != 0) {
                    calendar.add(Calendar.HOUR_OF_DAY, argMultiplier);
                    expandedCustomFunc = expandDate(customFuncArgs, calendar);
                }
                else
                    expandedCustomFunc = expandDate(customFuncArgs, calendar);
                break;
            // local now
            case "n":
                calendar.setTime(new Date(currentTime));
                if (argMultiplier != 0) {
                    calendar.add(Calendar.HOUR_OF_DAY, argMultiplier);
                    expandedCustomFunc = expandDate(customFuncArgs, calendar);
                }
                else
                    expandedCustomFunc = expandDate(customFuncArgs, calendar);
                break;
            // program duration
            case "d":
                // A stop before the start makes the whole URL fail, not just this placeholder.
                long duration = stopTime - startTime;
                if (duration < 0)
                    return null;
                expandedCustomFunc = expandDuration(customFuncArgs, duration);
                break;
            // unknown function or unknown format
            default:
                return null;
        }

        // Everything from "${(" through "}" is replaced by the expanded text, and the text on both
        // sides is kept.
        return url.substring(0, customFuncStartPos) + expandedCustomFunc + (customFuncEndPos + 1 >= url.length() ? "" : url.substring(customFuncEndPos + 1));
    }

    /**
     * Expand date into specified format
     * @return string with date in new format
     */
    private String expandDate(String format, GregorianCalendar calendar) {
        // Tokens are replaced in order with case-sensitive matching, so "MM" (month) and "mm"
        // (minute) stay distinct. Replacement values are digits only, so later tokens never match
        // inside them. "UTF" becomes epoch seconds: a calendar at 90061000 ms yields "90061". Any
        // other text in the pattern passes through unchanged.
        return format.replace("UTF", String.format(Locale.US, "%d", calendar.getTimeInMillis() / 1000))
                .replace("yyyy", String.format(Locale.US, "%04d", calendar.get(Calendar.YEAR)))
                .replace("MM", String.format(Locale.US, "%02d", calendar.get(Calendar.MONTH) + 1))
                .replace("dd", String.format(Locale.US, "%02d", calendar.get(Calendar.DAY_OF_MONTH)))
                .replace("HH", String.format(Locale.US, "%02d", calendar.get(Calendar.HOUR_OF_DAY)))
                .replace("mm", String.format(Locale.US, "%02d", calendar.get(Calendar.MINUTE)))
                .replace("ss", String.format(Locale.US, "%02d", calendar.get(Calendar.SECOND)));
    }

    /**
     * Expand Duration into specified format
     *
     * @return string with duration in the specified format
     */
    private String expandDuration(String format, long duration) {
        // For 5430000 ms, totalSec is 5430, h is 1, sec is first 1830, then m is 30 and sec is 30.
        // So "h:m:s" gives "1:30:30", "M" gives 90 total minutes and "S" gives 5430 total seconds,
        // with no zero padding.
        long totalSec = duration / 1000;
        long h = totalSec / 3600;
        long sec = totalSec - h * 3600;
        long m = sec / 60;
        sec %= 60;

        return format.replace("M", Long.toString(totalSec / 60))
                .replace("S", Long.toString(totalSec))
                .replace("h", Long.toString(h))
                .replace("m", Long.toString(m))
                .replace("s", Long.toString(sec));
    }


    /**
     * Validate catchup configuration
     * @return this if configuration is valid or null if not valid
     */
    public CatchupUrlTemplate validate() {
        // Records whether the delay was negative before it is clamped, because formats 5 and 6
        // reject that case.
        boolean doesNotHaveDelayMilliseconds = false;
        if (delayMillis < 0) {
            delayMillis = 0;
            doesNotHaveDelayMilliseconds = true;
        }
       switch (format) {
           // unknown format needs a positive delay
           case 1000:
               // The unknown format passes only with a positive delay, and it then returns with
               // delayMillis reset to 0.
               if (delayMillis <= 0)
                   return null;
               delayMillis = 0;
               return this;
           case 1:
           case 2:
               // These two formats need a non-empty template; xc below passes without one.
               if (TextUtils.isEmpty(template))
                   return null;
               return this;
           case 3:
               return this;
           // template holds the delay in minutes
           case 4:
               if (TextUtils.isEmpty(template))
                   return null;
               try {
                   // The template is read as whole minutes, so "5" gives 300000 ms. Text that is
                   // not a number, zero or a negative count rejects the configuration.
                   delayMillis = Integer.parseInt(template) * 60000;
               } catch (Exception e) {
                   return null;
               }
               if (delayMillis <= 0)
                   return null;

               return this;
           case 5:
           case 6:
               // A delay that is zero or positive passes; only one that was negative on entry
               // fails.
               return doesNotHaveDelayMilliseconds ? null : this;
       }

       // Reached for code 0 and any other unrecognised code.
       return null;
    }

    /**
     * Replace catchup patterns with values
     * @param channelStartsTime - channel starts time in milliseconds
     * @param channelEndsTime - channel ends time in milliseconds
     * @param currentTime - current time in milliseconds
     * @return URL for catchup correctly replaced with channel time values
     */
    public String buildUrl(long channelStartsTime, long channelEndsTime, long currentTime) {
        if (template == null)
            return null;

        String url = template;
        // simple placeholders for timing
        url = url.replaceAll("(?i)\\$\\{start\\}", Long.toString(channelStartsTime / 1000));
        url = url.replaceAll("(?i)\\$\\{timestamp\\}", Long.toString(currentTime / 1000));
        url = url.replaceAll("(?i)\\$\\{offset\\}", Long.toString((currentTime - channelStartsTime) / 1000));

        // expand custom functions until none is left or one is invalid
        for (;url != null && url.contains("${("); url = expandFunction(url, channelStartsTime, channelEndsTime, currentTime));

        return url;
    }

    /**
     * Inverse of the constructor mapping; code 0 or any other unknown code gives null.
     */
    public String getFormatName() {
        String name;
        switch (format) {
            case 1:
                name = "default";
                break;
            case 2:
                name = "append";
                break;
            case 3:
                name = "xc";
                break;
            case 4:
                name = "ez-ts";
                break;
            case 5:
                name = "flussonic";
                break;
            case 6:
                name = "fs";
                break;
            case 1000:
                name = "unknown";
                break;
            default:
                name = null;
        }
        return name;
    }
}
