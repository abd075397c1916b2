/*
 * Base class for the translated strings. Each locale class Strings_<code>
 * sets the fields below in its constructor.
 */

public class LocaleStrings {
    
    /**
     * codes starts with the same five entries as defaultCodes; nothing in this class changes
     * either array.
     */
    public String[] codes = { "773301", "423341", "556112", "678912", "119233" };
    public String[] defaultCodes = { "773301", "423341", "556112", "678912", "119233" };
    
    // Intro paragraphs
    public String[] strings = { "" };
    
    public String pressAnyKey = ""; // "press any key" prompt
    /**
     * Has no label here; Strings_en sets it to an empty string.
     */
    public String emptyText = "";
    public String pausedText = ""; // paused text
}
