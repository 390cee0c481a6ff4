/*
 * A final Token subtype adding no members, told apart from primary tokens only by class.
 */
package app.tokens;

import core.Token;

public final class SecondaryToken extends Token {
}
