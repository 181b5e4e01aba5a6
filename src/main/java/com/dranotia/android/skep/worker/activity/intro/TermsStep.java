/*
 * Holds one consent step's fixed display text and page URL, plus an agreement flag that starts
 * false. The activity's list owns each instance, and the step view flips the flag when the user
 * picks agree or disagree.
 */
package com.dranotia.android.skep.worker.activity.intro;

public class TermsStep {

    private final String title;
    private final String description;
    private final String termsName;
    private final String url;

    /**
     * The only mutable field, shared between the list entry and whichever view currently shows
     * this step.
     */
    private boolean isAgreed;

    public TermsStep(String title, String description, String termsName, String url) {

        this.title = title;
        this.description = description;
        this.termsName = termsName;
        this.url = url;
        this.isAgreed = false;
    }

    public String getTitle() {

        return title;
    }

    public String getDescription() {

        return description;
    }

    public String getTermsName() {

        return termsName;
    }

    public String getUrl() {

        return url;
    }

    public boolean isAgreed() {

        return isAgreed;
    }

    public void setAgreed(boolean agreed) {

        isAgreed = agreed;
    }
}
