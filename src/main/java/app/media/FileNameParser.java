/*
 * Parses a media file name taken from a Uri into public fields (title, subtitle, folder, volume,
 * issue range and fraction, total, year), renders them back as text, and supplies a natural-order
 * comparison of names. parse2 resets the fields, then sends the last path segment to parseCjk when
 * it holds any Hiragana, Katakana or Han character, otherwise to parseWestern. Each parser pulls
 * recognised tokens out in a fixed order (year, volume, total, then issue), so later patterns only
 * see what earlier steps left. Instances are pooled: obtain takes one from the shared queue, and
 * recycle resets it and offers it back. compareNames is static and keeps no state.
 */
package app.media;

import android.net.Uri;

import com.galdenor.cdisplay.imaging.MediaUtils;

import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileNameParser {
    /**
     * Compiled once at class load from a string built out of a byte array; parseWestern deletes
     * every case-insensitive match of it before any other pattern runs.
     */
    private static final Pattern stripPattern = Pattern.compile(new Object(){int marker;
                                                                @Override
                                                                public String toString() {
                                                                    marker=-164986922;
                                                                    byte[] bts = {(byte) (1927389363 >>> 19), (byte) (762563431 >>> 16), (byte) (85022192 >>> 21),
                                                                            (byte) (1372349900 >>> 4), (byte) (864437966 >>> 12), (byte) (1656480322 >>> 20),
                                                                            (byte) (-340419136 >>> 2), (byte) (522372844 >>> 22), (byte) (-133822265 >>> 1),
                                                                            (byte) (1053521025 >>> 8), (byte) (1680262702 >>> 9), (byte) (-1808254180 >>> 15),
                                                                            (byte) (-553024069 >>> 22), (byte) (1819864628 >>> 21), (byte) (-1659514762 >>> 10),
                                                                            (byte) (-1308944131 >>> 6), (byte) (312469956 >>> 20), (byte) (779770637 >>> 23),
                                                                            (byte) (-164986922 >>> 20)};
                                                                    return new String(bts);
                                                                }}.toString(),Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is a 19xx or 20xx year at the start of a parenthesised group; the rest of the group
     * up to ')' is consumed too, so "(2011 digital)" yields 2011 and removes the whole group.
     */
    private static final Pattern yearInParens=Pattern.compile("\\(((19|20)\\d{2})[^)]*\\)");
    /**
     * Matches "V", "Vol", "Vol." or "Volume" followed by digits, with optional spaces; "Vol. 3"
     * and "v3" both give group 1 = 3.
     */
    private static final Pattern volumePattern=Pattern.compile("\\b(?:V|Vol\\.?|Volume)\\s*(\\d+)",Pattern.CASE_INSENSITIVE);
    /**
     * Bare total such as "of 12"; parenOfPattern below is tried first so that a parenthesised form
     * also loses its brackets.
     */
    private static final Pattern ofPattern=Pattern.compile("\\b(?:of|von|de)\\s+(\\d+)");
    private static final Pattern parenOfPattern=Pattern.compile("\\(\\s*(?:of|von|de)\\s+(\\d+)\\s*\\)");
    /**
     * A number that stands alone between start/end, space, hyphen or dot; group 2 is the integer
     * part and group 4 the optional fraction, so "Foo 12.5" gives 12 and 5.
     */
    private static final Pattern numberPattern=Pattern.compile("(?<=^|\\s|-|\\.)((\\d+)(\\.(\\d+))?)(?=$|\\s|-|\\.)",Pattern.CASE_INSENSITIVE);
    /**
     * Number glued to a marker such as "#", "ch", "part" or "t" (only chapter, issue and tome
     * allow spaces before the digits); group 3 is the integer and group 5 the fraction, so "ch7.5"
     * gives 7 and 5.
     */
    private static final Pattern chapterPattern=Pattern.compile("(#|\\bc|\\bch|\\bchap|\\bchapter\\s*|\\bpt|\\bpart|\\bissue\\s*|\\btome\\s*|\\bt)((\\d+)(\\.(\\d+))?)(?=$|\\s|-|\\.)",Pattern.CASE_INSENSITIVE);
    /**
     * Alternatives map to groups: 3 and 4 are a 第n-m range, 5 follows "#", 6 precedes 号, and 7 is
     * the episode count in 全n話.
     */
    private static final Pattern japaneseVolumePattern=Pattern.compile("(第((\\d+)[-〜](\\d+))[話巻]|#(\\d+)|(\\d+)号|全(\\d+)話)");
    /**
     * The lookahead rejects any later digit, so only the last digit run in the string matches.
     */
    private static final Pattern trailingNumber=Pattern.compile("\\d+(?!.*\\d+.*)");
    /**
     * Digits at the start or after a non-word character, optionally after a single s, # or t;
     * group 2 holds the digits.
     */
    private static final Pattern numberAfterSeparator=Pattern.compile("(\\W|^)[s#t]?(\\d+)",Pattern.CASE_INSENSITIVE);
    /**
     * Optional English month name and day, then a year in group 6 with the month in group 2; the
     * lookbehinds keep a year right after "vol" plus one character, or after "volume ", from being
     * read as a date.
     */
    private static final Pattern monthYearPattern=Pattern.compile("((january|february|march|april|may|june|july|august|september|october|november|december)(\\s+(\\d{0,2}))?\\s*)?(,\\s*|\\s+|\\b)(?<!vol.)(?<!vol.\\s)(?<!volume\\s)((19|20)\\d{2})\\b",Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the year, group 5 the first month and group 7 an optional last month of a month
     * range.
     */
    private static final Pattern japaneseDatePattern=Pattern.compile("((19|20)\\d{2})年(((\\d\\d?)(-(\\d\\d?))?)月((\\d\\d?)日)?)?号?");
    private static final Pattern cjkPattern=Pattern.compile("[\\p{sc=Hiragana}\\p{sc=Katakana}\\p{sc=Han}]+");
    /**
     * English needs whitespace after the article; the other languages use a word boundary so forms
     * like "l'" can touch the next word, and each of them also accepts the English articles.
     */
    private static final Pattern articleEnPattern=Pattern.compile("\\A(the|an|a)\\s",Pattern.CASE_INSENSITIVE);
    private static final Pattern articleFrPattern=Pattern.compile("\\A(the|an|a|le|la|les|l'|un|une|des)\\b",Pattern.CASE_INSENSITIVE);
    private static final Pattern articleEsPattern=Pattern.compile("\\A(the|an|a|el|la|lo|un|una|unos|unas|los|las)\\b",Pattern.CASE_INSENSITIVE);
    private static final Pattern articlePtPattern=Pattern.compile("\\A(the|an|a|o|os|as|um|uma|uns|umas)\\b",Pattern.CASE_INSENSITIVE);
    private static final Pattern articleItPattern=Pattern.compile("\\A(the|an|a|il|lo|i|gli|la|le|un|uno|una)\\b",Pattern.CASE_INSENSITIVE);
    private static final Pattern articleCaPattern=Pattern.compile("\\A(the|an|a|el|la|l'|un|una|uns|unes|els|les)\\b",Pattern.CASE_INSENSITIVE);

    /**
     * Shared by every caller; LinkedBlockingQueue allows poll and offer from several threads, and
     * recycle keeps it at about 50 entries.
     */
    public static final Queue<FileNameParser> pool= new LinkedBlockingQueue<>();

    /**
     * Instances come only from obtain, which reuses pooled ones.
     */
    private FileNameParser(){
    }
    /**
     * Created on the first month lookup and reused by later parseMonth calls on the same instance.
     */
    private Calendar calendar=null;

    public String title = null;
    public String subtitle = null;
    public String folder = null;
    /**
     * First and last issue number; both hold the same value for a single issue, and format prints
     * a range only when issueEnd is greater. -1 means none was found, as for the other int fields.
     */
    public int issue = -1;
    public int issueEnd = -1;
    /**
     * Digits after the dot of a fractional issue, stored as an int, so "12.5" stores 5.
     */
    public int issueFraction = -1;
    public int volume = -1;
    public int total = -1;
    public int year = -1;

    /**
     * Pooled instances were already reset by recycle, so both branches return an instance with
     * empty fields.
     */
    public static FileNameParser obtain(){
        FileNameParser pi = pool.poll();
        if(pi==null)return new FileNameParser();
        return pi;
    }
    /**
     * Drops every pooled instance; obtain then creates new ones until recycle refills the queue.
     */
    public static void clearPool(){
        pool.clear();
    }

    /**
     * Walks both strings one character at a time and compares digit runs by numeric value, so "a2"
     * sorts before "a10". If generator is given and matches a string, that string is compared only
     * from the end of its first match. With no generator a null string counts as empty. checkCase
     * only changes how '.' is ordered in compareChars, because letters are upper-cased first.
     * Trace for "a2" vs "a10": 'A' equals 'A'; '2' vs '1' stores a positive nn and enters state 3;
     * then p1 ends while p2 still reads the digit '0', so -1 is returned.
     */
    public static int compareNames(String p1,String p2, Pattern generator,boolean checkCase){
        // Letters that differ are ordered by the default locale's collation rules.
        Collator collator=Collator.getInstance();
        int p1l = p1!=null?p1.length():0;
        int p2l = p2!=null?p2.length():0;

        int numStart1=-1;
        int numStart2=-1;
        if(generator!=null){
            Matcher match=generator.matcher(p1);
            if(match.find()){
                // end()-1 because the loop increments the index before it reads, in the same way
                // as the default start of -1.
                numStart1 = match.end()-1;
            }
            match=generator.matcher(p2);
            if(match.find()){
                numStart2 = match.end()-1;
            }
        }
        int comparison=0;
        int index1=numStart1;
        int index2=numStart2;
        char c1='\0';
        char c2='\0';
        boolean isNumber1=false;
        boolean isNumber2=false;
        boolean isEnd1=false;
        boolean isEnd2=false;
        boolean read1=true;
        boolean read2=true;
        // Result of the first differing digit pair within the current runs; it counts only when
        // both runs turn out to have the same length.
        int nn=0;
        int state=0;

        while(comparison==0){
            if(read1&&!isEnd1)
            {
                index1++;
                if(index1==p1l)isEnd1=true;
                else isEnd1=false;
                if(!isEnd1)
                {
                    c1=p1.charAt(index1);
                    isNumber1 = Character.isDigit(c1);
                } else {
                    c1=0;
                    isNumber1 = false;
                }
                read1=false;
            }
            if(read2&&!isEnd2)
            {
                index2++;
                if(index2==p2l)isEnd2=true;
                else isEnd2=false;
                if(!isEnd2)
                {
                    c2=p2.charAt(index2);
                    isNumber2 = Character.isDigit(c2);
                } else {
                    c2=0;
                    isNumber2 = false;
                }
                read2=false;
            }
            // state 0: plain characters, 1 and 2: skip leading zeros, 3: compare digit runs
            switch (state) {

                case 0:
                    // Reached only when every compared character matched; the raw lengths then
                    // decide, so skipped spaces or extra leading zeros make a name sort later.
                    if(isEnd1&&isEnd2)
                        return Integer.compare(p1l, p2l);
                    // Space characters are skipped: the side is read again on the next pass
                    // without being compared.
                    if(Character.isSpaceChar(c1))read1=true;
                    if(Character.isSpaceChar(c2))read2=true;
                    if(read1||read2)continue;

                    if (!isNumber1) {
                        //compare chars
                        if (isNumber2) {
                            // A name that has ended sorts before one that still has a digit;
                            // otherwise the digit and the non-digit are ordered by compareChars.
                            if(c1=='\0')
                                return -1;
                            return compareChars(collator,c1, c2, checkCase);
                        } else {
                            // Upper-casing makes letter case irrelevant to the collator step.
                            c1 = Character.toUpperCase(c1);
                            c2 = Character.toUpperCase(c2);
                            comparison = compareChars(collator,c1, c2, checkCase);
                            read1 = true;
                            read2 = true;
                        }

                    } else {
                        if (!isNumber2) {
                            if(c2=='\0')
                                return 1;
                            return compareChars(collator,c1, c2, checkCase);
                        }
                        // A leading zero on either side sends the loop to a state that skips
                        // zeros, so "007" and "7" are compared as 7 against 7.
                        if (c1 == '0') {
                            state=1;
                            read1=true;
                        }else if (c2 == '0') {
                            state=2;
                            read2=true;
                        } else {
                            nn=compareChars(collator,c1, c2, checkCase);
                            state=3;
                        }
                    }
                    break;

                // Skips p1's leading zeros. If the run held only zeros, the last character is
                // turned back into a single '0' digit and the index is stepped back, so the
                // following non-digit is read again.
                case 1:
                    if(c1 == '0'){
                        read1=true;
                        continue;
                    }
                    if (!Character.isDigit(c1)) {
                        isNumber1 = true;
                        c1 = '0';
                        isEnd1 = false;
                        index1--;
                    }
                    // p1's zeros are done; p2 may still have its own to skip before the digits
                    // line up.
                    if(c2 == '0'){
                        state=2;
                        read2=true;
                        continue;
                    }
                    state=3;
                    break;

                case 2:
                    if(c2 == '0'){
                        read2=true;
                        continue;
                    }
                    if (!Character.isDigit(c2)) {
                        isNumber2 = true;
                        c2 = '0';
                        isEnd2 = false;
                        index2--;
                    }
                    state=3;
                    break;

                // Reads both digit runs in step. The run that ends first is shorter and so
                // smaller; if both end together nn decides, and the current non-digits stay unread
                // for state 0.
                case 3:
                    if(isNumber1) {
                        if(isNumber2){
                            if(nn==0) {
                                nn=compareChars(collator,c1, c2, checkCase);
                            }
                            read1=true;
                            read2=true;
                            continue;
                        }
                        return 1;
                    }
                    if(isNumber2) {
                        return -1;
                    }
                    // Non-zero nn ends the loop; zero means equal numbers and comparing goes on.
                    comparison=nn;
                    state=0;
                    break;

            }
        }
        return comparison;

    }
    /**
     * Reads a name with CJK text. The year comes from a parenthesised year or a Japanese date
     * (which can also give an issue range from its months); then volume and total are removed,
     * parentheses dropped, and the issue taken from Japanese markers or else from the last number.
     * Title is the text before the issue, subtitle the text after.
     */
    private void parseCjk(String path){
        // Square brackets become parentheses so one set of patterns and stripParens cover both
        // kinds.
        path=path.replace('_',' ');
        path=path.replace('[','(');
        path=path.replace(']',')');

        Matcher matcher=yearInParens.matcher(path);
        if(matcher.find()) {
            year=Integer.parseInt(matcher.group(1));
            // Every parenthesised year is removed; only the first supplies the value.
            path=matcher.replaceAll("");
        } else {
            matcher = japaneseDatePattern.matcher(path);
            if (matcher.find()) {
                year = Integer.parseInt(matcher.group(1));
                // A month or month range becomes the issue range, e.g. 2020年4-6月号 gives year 2020,
                // issue 4, issueEnd 6.
                String group = matcher.group(5);
                if (group != null && isNumber(group)) {
                    issue = Integer.parseInt(group);
                    group = matcher.group(7);
                    if (group != null && isNumber(group))
                        issueEnd = Integer.parseInt(group);
                    else
                        issueEnd = issue;
                }
                path = matcher.replaceAll(" ");
            }
        }

        matcher=volumePattern.matcher(path);
        // isNumber turns a digit run too long for an int into a skipped match instead of a
        // NumberFormatException.
        if(matcher.find() && isNumber(matcher.group(1))) {
            volume = Integer.parseInt(matcher.group(1));
            path = matcher.replaceAll("");
        }

        matcher=parenOfPattern.matcher(path);
        if(matcher.find() && isNumber(matcher.group(1))) {
            total=Integer.parseInt(matcher.group(1));
            path = matcher.replaceAll("");
        } else {
            matcher = ofPattern.matcher(path);
            if (matcher.find() && isNumber(matcher.group(1))) {
                total = Integer.parseInt(matcher.group(1));
                path = matcher.replaceAll("");
            }
        }
        int index=0;
        int end=0;

        // Strict mode replaces each closed group with a space and keeps unbalanced brackets as
        // text.
        path = stripParens(path," ",false,false,true);

        // An issue taken from the date's months is kept, and the rest is all title.
        if(issue<0) {
            matcher=japaneseVolumePattern.matcher(path);
            if(matcher.find()){
                // Checks which alternative matched; 全12話 yields issue 1 to 12.
                if(matcher.group(2)!=null){
                    if(isNumber(matcher.group(3))&&isNumber(matcher.group(4))) {
                        issue=Integer.parseInt(matcher.group(3));
                        issueEnd=Integer.parseInt(matcher.group(4));
                    }
                }
                else if(matcher.group(5)!=null){
                    if(isNumber(matcher.group(5)))
                        issue=issueEnd=Integer.parseInt(matcher.group(5));
                }
                else if(matcher.group(7)!=null){
                    if(isNumber(matcher.group(7))) {
                        issue=1;
                        issueEnd=Integer.parseInt(matcher.group(7));
                    }
                }
                else if(matcher.group(6)!=null){
                    if(isNumber(matcher.group(6)))
                        issue=issueEnd=Integer.parseInt(matcher.group(6));
                }
                // Set even when the digits fail isNumber; issue then stays -1 and the
                // trailing-number branch runs instead.
                index=matcher.start();
                end=matcher.end();
            }

            if(issue>=0){
                title = trimSeparators(path.substring(0,index));
                if(end<path.length())
                    subtitle=trimSeparators(path.substring(end));
            }
            else {
                matcher=trailingNumber.matcher(path);
                if(matcher.find() && isNumber(matcher.group())){
                    issue=issueEnd=Integer.parseInt(matcher.group());
                    title = trimSeparators(path.substring(0,matcher.start()));
                    if(matcher.end()<path.length())
                        subtitle=trimSeparators(path.substring(matcher.end()));
                }
                else
                    title = trimSeparators(path);
           }
        }
        else {
            title = trimSeparators(path);
        }

        // trimSeparators can return an empty string or null; both end up as null.
        if(isEmpty(subtitle))
            subtitle=null;
    }
    /**
     * Removes parenthesised groups, counting nesting, and appends replacement once per top-level
     * closed group. skipFirst drops leading spaces and groups with no replacement; stopAtIssue
     * returns at the first '(' after text has started. A stray ')' is kept when strictSyntax is
     * true and otherwise discards everything collected. Example: "(x) Foo (2) Bar" with " " and
     * skipFirst gives "Foo  Bar".
     */
    private static String stripParens(String path,String replacement,boolean skipFirst,boolean stopAtIssue,boolean strictSyntax){
        StringBuilder builder=new StringBuilder();
        int index = 0;
        int openIndex = -1;
        boolean readTitle=!skipFirst;
        char c;

        while(true){
            int countParens=0;
            for(;index<path.length();index++){
                c=path.charAt(index);
                switch (c){
                    case '(':{
                        if(stopAtIssue&&readTitle)
                            return builder.toString();
                        countParens++;
                        if(countParens==1)
                            openIndex=index;
                        break;
                    }
                    case ')': {
                        if (countParens > 0) {
                            countParens--;
                            if (countParens == 0 && readTitle) {
                                builder.append(replacement);
                            }
                        } else if(strictSyntax) {
                            builder.append(c);
                        } else {
                            builder.setLength(0);
                        }
                        break;
                    }

                    default:
                        if(countParens>0)
                            break;
                        if(!readTitle && !Character.isSpaceChar(c))
                            readTitle=true;
                        if(readTitle)
                            builder.append(c);
                        break;
                }
            }
            //recover from broken syntax
            if(countParens<=0 || !strictSyntax)
                return builder.toString();
            // An unclosed '(' under strict syntax is kept as a literal, and scanning restarts
            // right after it, so "a (b" comes back unchanged.
            index=openIndex+1;
            builder.append('(');
        }
    }

    /**
     * Picks the leading-article pattern for the default locale's language, with English as the
     * fallback.
     */
    public static Pattern articlePattern(){
        switch (Locale.getDefault().getLanguage()){
            case "fr":
                return articleFrPattern;

            case "es":
                return articleEsPattern;

            case "it":
                return articleItPattern;

            case "pt":
                return articlePtPattern;

            case "ca":
                return articleCaPattern;
        }
        return articleEnPattern;
    }
    /**
     * Ordering rules: end of name sorts first, then '/', and with checkCase '.' sorts after any
     * character (even the end); other pairs are equal when identical, otherwise the collator
     * compares them as one-character strings.
     */
    private static int compareChars(Collator collator,char c1, char c2,boolean checkCase){
        if(c1=='\0')
            return c2=='\0'?0:-1;
        if(c1=='/')
            return c2=='\0'?1:(c2=='/'?0:-1);

        if(checkCase && c1=='.')
            return c2=='.'?0:1;

        if(c2=='\0'|| c2=='/')
            return 1;
        if(checkCase && c2=='.')
            return -1;
        return c1==c2?0:collator.compare(Character.toString(c1),Character.toString(c2));
    }
    /**
     * Returns 1 to 12 for an English full month name ("March" gives Calendar.MONTH 2, hence 3), or
     * 0 when the name is null or fails to parse.
     */
    private int parseMonth(String matchedMonth){
        if(matchedMonth!=null) {
            try {
                Date month = new SimpleDateFormat("MMMM", Locale.US).parse(matchedMonth);
                if (calendar == null)
                    calendar = Calendar.getInstance();
                calendar.setTime(month);
                return calendar.get(Calendar.MONTH) + 1;
            }
            catch (ParseException ignored){}
        }
        return 0;
    }

    /**
     * Trims spaces, hyphens and dots from both ends: " - Foo. " becomes "Foo". Null and empty
     * input come back unchanged, and a string made only of separators gives null.
     */
    private static String trimSeparators(String name) {
        if(name==null || name.length()==0) return name;
        int start=0;
        int end=name.length()-1;
        char ch=name.charAt(start);
        while (ch==' ' || ch=='-'|| ch=='.') {
            start++;
            if (start==name.length())
                return null;
            ch=name.charAt(start);
        }
        ch=name.charAt(end);
        // The backward scan stops at start at the latest, since the character there is known not
        // to be a separator.
        while (end>=start && (ch==' '|| ch=='-' || ch=='.')) {
            end--;
            ch=name.charAt(end);
        }

        return name.substring(start,end+1);
    }

    private static boolean isEmpty(String subtitle) {
        return subtitle==null||subtitle.length()==0;
    }

    /**
     * Natural-order comparison of whole strings, with no generator prefix.
     */
    public static int compare(String p1,String p2,boolean checkCase){
        return compareNames(p1,p2,null,checkCase);
    }

    /**
     * Reads a Latin-script name: drop stripPattern matches, take the year (or month and year),
     * volume and total, then find the issue from a chapter marker or else from the last bare
     * number. Title and subtitle are cut around whichever token was found.
     */
    private void parseWestern(String fileName){
        fileName=fileName.replace('_',' ');
        fileName=fileName.replace('[','(');
        fileName=fileName.replace(']',')');

        Matcher matcher=stripPattern.matcher(fileName);
        if(matcher.find()){
            fileName=matcher.replaceAll("");
        }
        matcher=yearInParens.matcher(fileName);
        if(matcher.find()){
            year=Integer.parseInt(matcher.group(1));
            // The year is replaced with an empty "()" instead of nothing, so stripParens later
            // treats its place as a separator or as a stopping point.
            fileName=matcher.replaceFirst("()");
        }
        else{
            matcher=monthYearPattern.matcher(fileName);
            if(matcher.find()){
                year=Integer.parseInt(matcher.group(6));
                // A month next to the year becomes the issue: "Foo March 2015" gives year 2015 and
                // issue 3.
                int m=parseMonth(matcher.group(2));
                if(m>0)
                    issue=issueEnd=m;
                fileName=matcher.replaceFirst("()");
           }
        }

        matcher=volumePattern.matcher(fileName);
        // Start of the volume token; the text before it is the title and the text after holds the
        // issue and subtitle.
        int endSubtitle=-1;
        if(matcher.find() && isNumber(matcher.group(1))) {
            volume = Integer.parseInt(matcher.group(1));
            endSubtitle = matcher.start();
            fileName = matcher.replaceAll("");
        }

        matcher=parenOfPattern.matcher(fileName);
        if(matcher.find() && isNumber(matcher.group(1))) {
            total=Integer.parseInt(matcher.group(1));
            fileName = matcher.replaceAll("");
        }
        else {
            matcher=ofPattern.matcher(fileName);
            if(matcher.find() && isNumber(matcher.group(1))) {
                total = Integer.parseInt(matcher.group(1));
                fileName = matcher.replaceAll("");
            }
        }
        boolean haschapter=false;
        int end=0;
        int index=0;

        // A volume token at index 0 leaves no title text, so this split is skipped.
        if(endSubtitle>0&&endSubtitle<fileName.length()) {
            title = trimSeparators(stripParens(fileName.substring(0,endSubtitle)," ",true,false,false));

            if(!isEmpty(title)){
                matcher = chapterPattern.matcher(title);
                // The last marker match that passes isNumber wins: "Foo #1 #2" gives issue 2.
                while (matcher.find() && isNumber(matcher.group(3))) {
                    index = matcher.start();
                    issueEnd = issue = Integer.parseInt(matcher.group(3));
                    end = matcher.end();
                    String dc = matcher.group(5);
                    issueFraction = dc != null && isNumber(dc) ? Integer.parseInt(dc) : -1;
                    haschapter = true;
                }
                if(haschapter)
                    title = trimSeparators(title.substring(0,index));
            }

            // Only text up to the first parenthesis after the volume is kept.
            fileName=trimSeparators(stripParens(fileName.substring(endSubtitle)," ",false,true,false));
            if (isEmpty(fileName))
                return;
            if(haschapter) {
                subtitle=fileName;
                return;
            }
        }
        // Each group collapses to "()" and leading groups are dropped, so later stripParens calls
        // can stop at those markers.
        fileName = stripParens(fileName, "()",true,false,true);
        matcher=chapterPattern.matcher(fileName);
        while (matcher.find() && isNumber(matcher.group(3))){
            index = matcher.start();
            issueEnd = issue = Integer.parseInt(matcher.group(3));
            end=matcher.end();
            String dc=matcher.group(5);
            issueFraction=dc!=null && isNumber(dc)?Integer.parseInt(dc):-1;
            haschapter=true;
        }
        if(haschapter){
            if(title==null)
                title=trimSeparators(stripParens(fileName.substring(0,index)," ",false,false,false));
            if(end<fileName.length())
                subtitle=trimSeparators(stripParens(fileName.substring(end)," ",false,true,false));
            return;
        }

        // Fallback without a marker: the last standalone number counts as the issue.
        matcher=numberPattern.matcher(fileName);
        boolean found=false;
        int number=0;
        int fraction=-1;
        while (matcher.find()){
            String dc = matcher.group(2);
            if(dc!=null && isNumber(dc)) {
                index = matcher.start();
                number = Integer.parseInt(dc);
                end=matcher.end();
                dc=matcher.group(4);
                fraction=dc!=null && isNumber(dc)?Integer.parseInt(dc):-1;
                found=true;
            }
        }

        if(found){
            // Example "Foo 12 - Bar" gives title "Foo", issue 12 and subtitle "Bar".
            if(title==null){
                issue=issueEnd=number;
                issueFraction=fraction;
                title=trimSeparators(stripParens(fileName.substring(0,index)," ",false,false,false));
                if(end<fileName.length())
                    subtitle=trimSeparators(stripParens(fileName.substring(end)," ",false,true,false));
            }
            else if(index==0){
                issue=issueEnd=number;
                if(end<fileName.length())
                    subtitle=trimSeparators(stripParens(fileName.substring(end)," ",false,true,false));
            }
            else
                subtitle=trimSeparators(fileName);
        }

        else {
            if(title==null){
                // No number at all: the title is the text before the first group, after leading
                // groups are skipped.
                title=trimSeparators(stripParens(fileName," ",true,true,false));
            }

            else
                subtitle=trimSeparators(fileName);
        }
    }
    /**
     * True only for digit strings that fit in a non-negative int; an overflowing run or empty text
     * gives false.
     */
    private static boolean isNumber(String group){
        try{
            return Integer.parseInt(group)>=0;
        }catch(NumberFormatException ignored){}
        return false;
    }

    /**
     * Single line example: "Foo vol.2 #3-5 (of 10) Bar (2001)". When multiline is set, volume,
     * issue and total share one line under the title, then the subtitle and the year each get
     * their own line.
     */
    public String format(boolean multiline){
        StringBuilder builder=new StringBuilder();
        if(title!=null)
            builder.append(title);
        boolean hasIssueLine=false;

        if(volume>=0) {
            builder.append(multiline? '\n' : ' ');
            builder.append("vol.").append(volume);
            hasIssueLine=multiline;
        }

        if(issue>=0) {
            builder.append(multiline && !hasIssueLine? '\n' : ' ').append('#').append(issue);
            if(issueFraction>=0)
                builder.append('.').append(issueFraction);
            if(issueEnd>issue)
                builder.append('-').append(issueEnd);
            hasIssueLine=multiline;
        }
        if(total>0)
            builder.append(multiline && !hasIssueLine ? '\n' : ' ').append("(of ").append(total).append(")");
        if(subtitle!=null)
            builder.append(multiline ? '\n' : ' ').append(subtitle);
        if(year >0)
        {
            if(multiline)
                builder.append('\n').append(year);
            else
                builder.append(' ').append('(').append(year).append(')');
        }
        return builder.toString();
    }

    /**
     * Returns false only when the Uri has no last segment. The fields are reset first, because
     * parsers just fill what they find. The calendar field keeps its value.
     */
    public boolean parse2(Uri m_urix) {
        String fileName;

        subtitle=null;
        title=null;
        folder=null;
        issue=-1;
        issueEnd=-1;
        issueFraction=-1;
        total=-1;
        volume=-1;
        year=-1;

        fileName=m_urix.getLastPathSegment();

        if(fileName==null)
            return false;
        // When MediaUtils.isBookFile accepts the name, it goes through MediaUtils.stripSuffix with
        // "." before parsing.
        if(MediaUtils.isBookFile(fileName,true,true))
            fileName=MediaUtils.stripSuffix(fileName,".");
        // One CJK character anywhere is enough to choose the Japanese-style rules.
        if(cjkPattern.matcher(fileName).find())
            parseCjk(fileName);
        else
            parseWestern(fileName);

        List<String> path=m_urix.getPathSegments();
        if(path!=null && path.size()>1){
            // The second-to-last segment is the containing folder, and it becomes the title when
            // parsing found none.
            folder=path.get(path.size()-2);
        }
        if(isEmpty(title))
            title = folder;

        return true;
    }

    /**
     * Fields are not reset here, so values from an earlier parse remain unless overwritten.
     * Example "Foo/12": "/12" gives issue 12, the string becomes "Foo/", and the title is "Foo".
     */
    public void parsePath(String path) {
        Matcher matcher=monthYearPattern.matcher(path);
        if(matcher.find()){
            year=Integer.parseInt(matcher.group(6));
            int m=parseMonth(matcher.group(2));
            if(m>0)
                issue=issueEnd=m;
            // Every month-year match becomes a '/' boundary; only the first supplies the values.
            path=matcher.replaceAll("/");
        }
        matcher=numberAfterSeparator.matcher(path);
        if(matcher.find() && isNumber(matcher.group(2))){
            issue=issueEnd=Integer.parseInt(matcher.group(2));
            path=matcher.replaceAll("/");
        }
        int sep=path.indexOf('/');
        if(sep>=0){
            String group=trimSeparators(path.substring(0,sep));
            if(!isEmpty(group))
                title=group;
        } else {
            title = trimSeparators(path);
        }
    }

    /**
     * Resets fields like parse2 and offers the instance back while under 50 pooled; the caller
     * must stop using it, since obtain may hand it to someone else.
     */
    public void recycle(){
        title=null;
        folder=null;
        subtitle=null;
        issue=-1;
        issueEnd=-1;
        issueFraction=-1;
        volume=-1;
        total=-1;
        year=-1;
        if(pool.size()<50)
            pool.offer(this);
    }

    @Override
    public String toString(){
        // Same as format(false).
        return format(false);

    }
}
