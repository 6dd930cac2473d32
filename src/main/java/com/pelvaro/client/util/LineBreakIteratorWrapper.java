/*
 * Wraps another BreakIterator and adjusts the break positions it returns. Each moving call
 * delegates to the wrapped iterator, then passes the position through checkForward or
 * checkBackward. These clamp the position to the text's range and move it according to the
 * character found there. setText must be called first, because the checks read chars, which only
 * setText assigns.
 */
package com.pelvaro.client.util;

import java.text.BreakIterator;
import java.text.CharacterIterator;

public class LineBreakIteratorWrapper
extends BreakIterator {
    private final BreakIterator iterator;
    private CharacterIterator   chars;
    
    public LineBreakIteratorWrapper(BreakIterator bi) {
        iterator = bi;
    }
    
    private int checkForward(int i) {
        if(i != BreakIterator.DONE) {
            // Clamps an out-of-range position to the begin or end index; DONE passes through
            // unchanged.
            if(i < chars.getBeginIndex()) {
                i = chars.getBeginIndex();
            } else if(i >= chars.getEndIndex()) {
                i = chars.getEndIndex();
            } else {
                // A break before a backslash is dropped in favour of the following break; a break
                // before either of the two listed characters moves one position past it.
                char c = chars.setIndex(i);
                switch(c) {
                    case '\\':
                        // next() runs checkForward again, so consecutive backslash positions are
                        // skipped in turn.
                        i = next();
                    break;
                        
                    case 0x3002:
                    case 0xff61:
                        ++i;
                    break;
                }
            }
        }
        return i;
    }

    private int checkBackward(int i) {
        if(i != BreakIterator.DONE) {
            if(i < chars.getBeginIndex()) {
                i = chars.getBeginIndex();
            } else if(i >= chars.getEndIndex()) {
                i = chars.getEndIndex();
            } else {
                char c = chars.setIndex(i);
                switch(c) {
                    case '\\':
                        // Going backwards, a backslash position steps to the previous break, but
                        // the two other characters still move forward one place.
                        i = previous();
                    break;

                    case 0x3002:
                    case 0xff61:
                        ++i;
                    break;
                }
            }
        }
        return i;
    }
    
    @Override
    public int current() {
        // Returns the wrapped iterator's own position, which can differ from the adjusted value
        // the last moving call returned.
        return iterator.current();
    }
    
    @Override
    public int first() {
        return checkForward(iterator.first());
    }
    
    @Override
    public int last() {
        return checkBackward(iterator.last());
    }
    
    @Override
    public int next() {
        return checkForward(iterator.next());
    }
    
    @Override
    public int next(int n) {
        return checkForward(iterator.next(n));
    }
    
    @Override
    public int previous() {
        return checkBackward(iterator.previous());
    }
    
    @Override
    public int following(int offset) {
        return checkForward(iterator.following(offset));
    }
    
    @Override
    public CharacterIterator getText() {
        return iterator.getText();
    }
    
    @Override
    public void setText(CharacterIterator newText) {
        iterator.setText(newText);
        chars = newText;
    }
    
    @Override
    public void setText(String newText) {
        iterator.setText(newText);
        // Keeps the wrapped iterator's own CharacterIterator for the string, so the checks read
        // the same text it breaks.
        chars = getText();
    }
}
