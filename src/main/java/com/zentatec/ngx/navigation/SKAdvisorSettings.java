package com.zentatec.ngx.navigation;

/**
 * The SKAdvisorSettings is used pass the language code and the path in the sdkcache directory
 * with the language folder name, where advice files are stored.
 * 
 */
public class SKAdvisorSettings {

    /**
     * Initial advice option (announce initial advice)
     */
    public static final int ADVISOR_OPTIONAL_INITIAL_VOICE = 1;

    /**
     * Advice option (announces after turn informal advice)
     */
    public static final int ADVISOR_OPTIONAL_AFTER_TURN_INFORMAL_ADVICE = 2;

    /**
     * Initial advice option (announce message the route hasn't been calculated yet)
     */
    public static final int ADVISOR_OPTIONAL_INITIAL_VOICE_NO_ROUTE = 4;

    /**
     * The language code for the voice advices files
     */
    private String language = "";

    /**
     * The absolute path to the folder containing the folder with all languages
     * e.g. "/sdcard/SKMaps/sdcache"
     */
    private String resourcePath = "";

    /**
     * Play an informal voice advice when making a turn after receiving a formal voice advice for that turn. In such a case the informal advice could have the same
     * message as the formal one, but must have an different sound, start with something like: "Please make a right turn", etc. The files used for voice advices are
     * named in the following format: xxx.mp3 - formal advice xxx_1.mp3 - informal advice
     */
    private boolean playAfterTurnInformalAdvice;

    /**
     * Play an initial voice advice after route calculation is started. In general this is a voice advice stating that the route calculation has been started and can
     * take a while. This would be another sound than the formal voice advice before doing a turn using stored voice advices.
     */
    private boolean playInitialAdvice;

    /**
     * Play an initial voice advice, when no route is calculated yet. In general this is a voice advice saying that no route is calculated and can take a while.
     */
    private boolean playInitialVoiceNoRouteAdvice;

    /**
     * Repeats the field initializers, so both strings start empty, never null.
     */
    public SKAdvisorSettings() {
        resourcePath = "";
        language = "";
    }

    /**
     * Get additional advisor option, all are off by default
     * 
     * @return ADVISOR_OPTIONAL_INITIAL_VOICE, ADVISOR_OPTIONAL_AFTER_TURN_INFORMAL_ADVICE and ADVISOR_OPTIONAL_INITIAL_VOICE_NO_ROUTE, or-ed together
     */
    public int getAdditionalAdvisorOption() {
        // The options are bit flags: playInitialAdvice and playAfterTurnInformalAdvice both true
        // give 1 | 2 = 3. None of the three flags set gives 0.
        int option = 0;
        if (playInitialAdvice) {
            option |= ADVISOR_OPTIONAL_INITIAL_VOICE;
        }
        if (playInitialVoiceNoRouteAdvice) {
            option |= ADVISOR_OPTIONAL_INITIAL_VOICE_NO_ROUTE;
        }
        if (playAfterTurnInformalAdvice) {
            option |= ADVISOR_OPTIONAL_AFTER_TURN_INFORMAL_ADVICE;
        }
        return option;
    }

    /**
     * @return the language
     */
    public String getLanguage() {
        return language;
    }

    /**
     * @return the resourcePath
     */
    public String getResourcePath() {
        return resourcePath;
    }

    /**
     * Play an informal voice advice when making a turn after receiving a formal voice advice for that turn. In such a case the informal advice could have the same
     * message as the formal one, but must have an different sound, start with something like: "Please make a right turn", etc. The files used for voice advices are
     * named in the following format: xxx.mp3 - formal advice xxx_1.mp3 - informal advice
     * 
     * @return the playAfterTurnInformalAdvice
     */
    public boolean isPlayAfterTurnInformalAdvice() {
        return playAfterTurnInformalAdvice;
    }

    /**
     * Play an initial voice advice after route calculation is started. In general this is a voice advice stating that the route calculation has been started and can
     * take a while. This would be another sound than the formal voice advice before doing a turn using stored voice advices.
     * 
     * @return the playInitialAdvice
     */
    public boolean isPlayInitialAdvice() {
        return playInitialAdvice;
    }

    /**
     * Play an initial voice advice, when no route is calculated yet. In general this is a voice advice saying that no route is calculated and can take a while.
     * 
     * @return the playInitialVoiceNoRouteAdvice
     */
    public boolean isPlayInitialVoiceNoRouteAdvice() {
        return playInitialVoiceNoRouteAdvice;
    }

    /**
     * @param language
     *                the language to set
     */
    public void setLanguage(String language) {
        // Stored as given. Unlike setResourcePath, nothing is appended and null is not replaced.
        this.language = language;
    }

    /**
     * Play an informal voice advice when making a turn after receiving a formal voice advice for that turn. In such a case the informal advice could have the same
     * message as the formal one, but must have an different sound, start with something like: "Please make a right turn", etc. The files used for voice advices are
     * named in the following format: xxx.mp3 - formal advice xxx_1.mp3 - informal advice
     * 
     * @param playAfterTurnInformalAdvice
     *                the playAfterTurnInformalAdvice to set
     */
    public void setPlayAfterTurnInformalAdvice(boolean playAfterTurnInformalAdvice) {
        this.playAfterTurnInformalAdvice = playAfterTurnInformalAdvice;
    }

    /**
     * Play an initial voice advice after route calculation is started. In general this is a voice advice stating that the route calculation has been started and can
     * take a while. This would be another sound than the formal voice advice before doing a turn using stored voice advices.
     * 
     * @param playInitialAdvice
     *                the playInitialAdvice to set
     */
    public void setPlayInitialAdvice(boolean playInitialAdvice) {
        this.playInitialAdvice = playInitialAdvice;
    }

    /**
     * Play an initial voice advice, when no route is calculated yet. In general this is a voice advice saying that no route is calculated and can take a while.
     * 
     * @param playInitialVoiceNoRouteAdvice
     *                the playInitialVoiceNoRouteAdvice to set
     */
    public void setPlayInitialVoiceNoRouteAdvice(boolean playInitialVoiceNoRouteAdvice) {
        this.playInitialVoiceNoRouteAdvice = playInitialVoiceNoRouteAdvice;
    }

    /**
     * @param resourcePath
     *                the resourcePath to set
     */
    public void setResourcePath(String resourcePath) {
        // A trailing "/" is added so that a language folder name can be appended directly. For
        // example, "/sdcard/SKMaps/sdcache" is stored as "/sdcard/SKMaps/sdcache/", and a path
        // already ending in "/" is kept unchanged. A null path throws NullPointerException here.
        if (!resourcePath.endsWith("/")) {
            this.resourcePath = resourcePath + "/";
        } else {
            this.resourcePath = resourcePath;
        }
    }

}
