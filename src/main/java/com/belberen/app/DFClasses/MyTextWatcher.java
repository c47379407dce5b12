/*
 * Fills a CustomTextEdit, one character at a time, either into a '*' mask or as free text. Because
 * the view pins the selection at index 0, each typed character arrives at the front of the text.
 * afterTextChanged detaches the watcher, strips that character, and either writes it into the slot
 * positions[currentPosition] or, with no mask, moves it to the end. removeLastSymbol undoes one
 * step and sets deleteCharacter, so the text-change callback caused by its own setText is skipped.
 * The watcher and the view share currentPosition, maxPosition and the mask. createMaskArray must
 * build positions before any character is placed into the mask.
 */
package com.belberen.app.DFClasses;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

import java.util.ArrayList;

public class MyTextWatcher implements TextWatcher {
    static String postfix = "postfix";
    static String prefix = "prefix";
    /**
     * Set when a removal is about to call setText, and cleared by the next add call, which then
     * does nothing.
     */
    private boolean deleteCharacter;
    private Handler handler;
    private boolean postfixIsAdded = false;
    private boolean prefixIsAdded = false;
    /**
     * Indexes of each '*' in the mask. This stays null until createMaskArray runs with a mask set.
     */
    private ArrayList<Integer> positions;
    /**
     * The number of slots already filled, which is also the index into positions of the next slot.
     * It is kept between 0 and maxPosition.
     */
    public int currentPosition;
    public int maxPosition;
    public final CustomTextEdit v;

    public MyTextWatcher(CustomTextEdit view) {
        this.v = view;
        this.currentPosition = 0;
        this.maxPosition = 0;
    }

    /**
     * Mask mode example with "**-**" and str "12": "1**-**" becomes "1*-**", then "21*-**" becomes
     * "12-**". Without a mask the text is not reset, and the characters are appended in order
     * after the existing text.
     */
    public void setStringInCustomEditText(String str) {
        this.currentPosition = 0;
        this.v.removeTextChangedListener(this);
        if (this.v.getUserData() != null) {
            this.v.setText(this.v.getUserData());
            this.deleteCharacter = false;
        }
        int i = 0;
        while (i < str.length()) {
            String substr = Character.toString(str.charAt(i));
            this.v.setText(substr + this.v.getText().toString());
            if (this.v.getUserData() != null) {
                // An empty text would make the substring call in addSymbol fail.
                if (this.v.getText().length() > 0) {
                    addSymbol(null);
                }
            } else {
                addSymbolWithoutUserData(null);
            }
            i++;
        }
        this.v.addTextChangedListener(this);
    }

    /**
     * Reads every slot, unfilled '*' included. Example: "12-**" gives "12**".
     */
    public String getStringWithoutMask() {
        String finish = this.v.getText().toString();
        String fin = "";
        for (int i = 0; i < this.positions.size(); i++) {
            fin = String.format("%s%s", fin, finish.charAt(this.positions.get(i)));
        }
        return fin;
    }

    /**
     * Keeps only the first currentPosition slots. Example: "12-**" with currentPosition 2 gives
     * "12". Without a mask the whole text is returned.
     */
    public String getStringWithoutMaskLimited() {
        String fin = "";
        if (this.v.getUserData() != null) {
            String finish = this.v.getText().toString();
            for (int i = 0; i < this.positions.size(); i++) {
                if (i < this.currentPosition && i < this.maxPosition) {
                    fin = String.format("%s%s", fin, finish.charAt(this.positions.get(i)));
                }
            }
        } else {
            fin = this.v.getText().toString();
        }
        return fin;
    }

    /**
     * "**-**" gives positions [0, 1, 3, 4] and sets maxPosition to 4.
     */
    public void createMaskArray() {
        if (this.v.getUserData() != null) {
            String mask = this.v.getUserData();
            this.positions = new ArrayList<>();
            this.maxPosition = 0;
            for (int i = 0; i < mask.length(); i++) {
                if (mask.charAt(i) == '*') {
                    this.positions.add(i);
                    this.maxPosition++;
                }
            }
            // This call sets deleteCharacter and writes through setText; setUserData then rebuilds
            // the text from the mask.
            removeLastSymbol();
        }
    }

    public boolean allMaskWrite() {
        // Example: with mask "**-**", this becomes true after four characters have been placed.
        if (this.currentPosition == this.maxPosition) {
            return true;
        }
        return false;
    }

    /**
     * Example: "12-**" with currentPosition 2 drops to 1 and becomes "1*-**". At 0 the position
     * stays clamped at 0 and slot 0 is set back to '*'.
     */
    public void removeLastSymbol() {
        if (this.v.userData != null) {
            this.deleteCharacter = true;
            String finish = this.v.getText().toString();
            this.currentPosition--;
            if (this.currentPosition < 0) {
                this.currentPosition = 0;
            }
            if (this.v.userData != null) {
                finish = replace(finish, this.positions.get(this.currentPosition), '*');
            } else if (finish.length() > 1) {
                finish = finish.substring(0, finish.length() - 1);
            }
            this.v.setText(finish);
            return;
        }
        // Free-text mode drops the last character, so "abc" becomes "ab". The two fix helpers
        // return their input unchanged.
        try {
            this.deleteCharacter = true;
            String fin = this.v.getText().toString();
            fin = removeAllFix(fin);
            if (fin.length() > 0) {
                fin = fin.substring(0, fin.length() - 1);
            }
            this.v.setText(addAllFix(fin));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // The newly typed character arrives at the front of the text; move it into the next mask slot.
    private void addSymbol(Editable s) {
        if (this.deleteCharacter) {
            this.deleteCharacter = false;
            return;
        }
        String finish = this.v.getText().toString();
        String character = finish.substring(0, 1);
        finish = finish.substring(1);
        // When every slot is full, the stripped character is discarded and the text stays as it
        // was.
        if (this.currentPosition != this.maxPosition) {
            finish = replace(finish, this.positions.get(this.currentPosition), character.charAt(0));
            this.currentPosition++;
        }
        this.v.setText(finish);
    }

    private String addAllFix(String fini) {
        return fini;
    }

    private String removeAllFix(String fini) {
        return fini;
    }

    private void addSymbolWithoutUserData(Editable s) {
        if (this.deleteCharacter) {
            this.deleteCharacter = false;
            return;
        }
        // Example: "ab" with "c" typed at the front reads "cab" and becomes "abc".
        String fini = this.v.getText().toString();
        if (fini.length() == 0) {
            return;
        }
        String sub = fini.substring(0, 1);
        fini = fini.substring(1);
        fini = removeAllFix(fini);
        fini += sub;
        this.v.setText(addAllFix(fini));
    }

    /**
     * Debounces the work: each call cancels pending callbacks and posts a new one 1500 ms later on
     * the creating thread's Looper. Example: "12,5" becomes "125"; the comma is at index 2, so
     * periodSize is 4 - 2 = 2 and the string is padded to "1250" before parsing.
     */
    private void updateHandler(String fini) {
        final String fullText = fini;
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        } else {
            this.handler = new Handler();
        }
        this.handler.postDelayed(new Runnable() {
            public void run() {
                String integ = fullText.replace(",", "");
                int positionPoint2 = fullText.indexOf(",");
                int periodSize = -1;
                if (positionPoint2 > 0) {
                    periodSize = fullText.length() - positionPoint2;
                }
                if (periodSize == 0 || periodSize == -1) {
                    integ = integ + "00";
                } else if (periodSize == 1) {
                    integ = integ + "00";
                } else if (periodSize == 2) {
                    integ = integ + "0";
                }
                Long.parseLong(integ);
            }
        }, 1500);
    }

    /**
     * Detached while rewriting so its own setText calls don't recurse. An empty field is left
     * alone.
     */
    public void afterTextChanged(Editable str) {
        this.v.removeTextChangedListener(this);
        if (this.v.getUserData() != null) {
            if (this.v.getText().length() > 0) {
                addSymbol(str);
            }
        } else {
            addSymbolWithoutUserData(str);
        }
        this.v.addTextChangedListener(this);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    private String replace(String str, int index, char replace) {
        // A null string or an index outside the string returns the input unchanged. Example:
        // replace("**-**", 3, '7') gives "**-7*".
        if (!(str == null || index < 0 || index >= str.length())) {
            char[] chars = str.toCharArray();
            chars[index] = replace;
            str = String.valueOf(chars);
        }
        return str;
    }

    public String updateUserData(String mask) {
        // Both helpers return their input, so the mask comes back unchanged.
        return insertPrefixInMask(insertPostfixInMask(mask));
    }

    private String insertPrefixInMask(String mask) {
        return mask;
    }

    private String insertPostfixInMask(String mask) {
        return mask;
    }

    public void SearchPrefixAndPostfix() {
    }
}
