/*
 * Holds one question and its answer, fixed at construction, for the FAQ list to show as a group
 * and its child.
 */
package io.garravio.bitradio.Entity;

public class FAQEntity {

    private final String question;
    private final String answer;

    public FAQEntity(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }
}
