/*
 * Describes a language by display name, code and enabled flag; Finder.containsLanguage searches a
 * list for a language with the same name and the same flag.
 */
package chat.anti.model;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Language {
    /**
     * Shared Finder instance; the DefaultConstructorMarker argument is only a marker and is ignored.
     */
    public static final Finder finder = new Finder(null);

    public String getName() {
        return this.name;
    }

    /**
     * Unlike the constructors, this accepts null; toString then prints "null".
     */
    public void setName(String name){this.name = name;}

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    private String name;
    private boolean enabled;
    private String code;

    public String getCode(){
        return code;
    }

    /**
     * Without a code argument, code becomes the string "none".
     */
    public Language(String lang, boolean enabled) {

        super();
        Intrinsics.checkParameterIsNotNull(lang, "lang");
        this.name = lang;
        this.enabled = enabled;
        this.code = "none";
    }

    public Language(String lang, String code, boolean enabled) {

        super();
        Intrinsics.checkParameterIsNotNull(lang, "lang");
        Intrinsics.checkParameterIsNotNull(code, "code");
        this.name = lang;
        this.enabled = enabled;
        this.code = code;
    }

    public static final class Finder {


        /**
         * Matches on name and enabled flag only, ignoring code: ("English", "en", true) matches
         * ("English", "none", true) but not ("English", "en", false). An empty list gives false,
         * and a null element would throw on getName.
         */
        public final boolean containsLanguage(List<Language> list, Language sl) {
            Intrinsics.checkParameterIsNotNull(list, "list");
            Intrinsics.checkParameterIsNotNull(sl, "sl");
            boolean result = false;

            for(Language languageObject : list){
                if(Intrinsics.areEqual(languageObject.getName(), sl.getName()) && languageObject.enabled == sl.enabled){
                    result = true;
                    break;
                }
            }

            return result;
        }

        private Finder() {
        }

        public Finder(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public String toString() {
        // Returns the text "null" for a null name instead of throwing.
        if (this.name == null) return "null";
        return name;
    }
}
