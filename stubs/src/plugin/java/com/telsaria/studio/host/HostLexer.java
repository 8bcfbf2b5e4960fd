// Part of the host's own languages (XML, properties): what their lexers share. A lexer finds one token at a
// time from where the last ended, in the state that token left; lexToken() says which token starts at
// tokenStart (tokenType), where it ends (tokenEnd) and the state the next starts in (nextState).
package com.telsaria.studio.host;

import com.intellij.lexer.LexerBase;
import com.intellij.psi.tree.IElementType;

public abstract class HostLexer extends LexerBase {
    protected CharSequence buffer;
    protected int endOffset;
    protected int tokenStart;
    protected int tokenEnd;
    /** The state the current token was lexed in, and the one the next token starts in. */
    protected int state;
    protected int nextState;
    protected IElementType tokenType;

    @Override
    public void start(CharSequence buffer, int startOffset, int endOffset, int initialState) {
        this.buffer = buffer;
        this.endOffset = endOffset;
        this.tokenEnd = startOffset;
        this.nextState = initialState;
        locate();
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public IElementType getTokenType() {
        return tokenType;
    }

    @Override
    public int getTokenStart() {
        return tokenStart;
    }

    @Override
    public int getTokenEnd() {
        return tokenEnd;
    }

    @Override
    public void advance() {
        locate();
    }

    @Override
    public CharSequence getBufferSequence() {
        return buffer;
    }

    @Override
    public int getBufferEnd() {
        return endOffset;
    }

    /** Finds the next token from where the last ended (a lexer may call it again to skip what it read). */
    protected void locate() {
        tokenStart = tokenEnd;
        state = nextState;
        if (tokenStart >= endOffset) {
            tokenType = null;
            return;
        }
        lexToken();
    }

    /** Lexes the token at tokenStart (before the buffer's end), in state. */
    protected abstract void lexToken();
}
