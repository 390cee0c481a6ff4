/*
 * At class load, creates twelve primary and four secondary token instances and publishes a static
 * map from each code to its instance. The first primary instance is registered under two codes, so
 * callers resolve any code to a shared token with one map lookup.
 */
package app.lookup;

import java.util.HashMap;

import codes.TokenCode;
import core.Token;
import app.tokens.PrimaryToken;
import app.tokens.SecondaryToken;

/**
 * Holds only static members, so the class is never instantiated, and its static block runs once
 * when the class is first initialized.
 */
public abstract class TokenRegistry {

    /**
     * get returns null for a code with no entry; PRIMARY_1 and PRIMARY_1_ALIAS map to one object,
     * so identity comparison treats them as the same token.
     */
    public static final HashMap<TokenCode, Token> codeToToken;

    static {
        // Each token is a separate instance created only here, so every code except the alias pair
        // resolves to a distinct object.
        PrimaryToken p1  = new PrimaryToken();
        PrimaryToken p2  = new PrimaryToken();
        PrimaryToken p3  = new PrimaryToken();
        PrimaryToken p4  = new PrimaryToken();
        PrimaryToken p5  = new PrimaryToken();
        PrimaryToken p6  = new PrimaryToken();
        PrimaryToken p7  = new PrimaryToken();
        PrimaryToken p8  = new PrimaryToken();
        PrimaryToken p9  = new PrimaryToken();
        PrimaryToken p10 = new PrimaryToken();
        PrimaryToken p11 = new PrimaryToken();
        PrimaryToken p12 = new PrimaryToken();
    
        SecondaryToken s1 = new SecondaryToken();
        SecondaryToken s2 = new SecondaryToken();
        SecondaryToken s3 = new SecondaryToken();
        SecondaryToken s4 = new SecondaryToken();

        // Seventeen entries go in; 13 is only an initial capacity, and the HashMap grows as
        // needed.
        HashMap<TokenCode, Token> map =
            new HashMap<>(13);

        // Two codes share the first token
        map.put(TokenCode.PRIMARY_1,  p1);
        map.put(TokenCode.PRIMARY_1_ALIAS,  p1);
        map.put(TokenCode.PRIMARY_2,  p2);
        map.put(TokenCode.PRIMARY_3,  p3);
        map.put(TokenCode.PRIMARY_4,  p4);
        map.put(TokenCode.PRIMARY_5,  p5);
        map.put(TokenCode.PRIMARY_6,  p6);
        map.put(TokenCode.PRIMARY_7,  p7);
        map.put(TokenCode.PRIMARY_8,  p8);
        map.put(TokenCode.PRIMARY_9,  p9);
        map.put(TokenCode.PRIMARY_10,  p10);
        map.put(TokenCode.PRIMARY_11,  p11);
        map.put(TokenCode.PRIMARY_12,  p12);

        map.put(TokenCode.SECONDARY_1,  s1);
        map.put(TokenCode.SECONDARY_2, s2);
        map.put(TokenCode.SECONDARY_4, s4);
        map.put(TokenCode.SECONDARY_3, s3);

        // The field is assigned after every put, and class initialization completes before other
        // code can read it, so readers see the full map.
        codeToToken = map;

        // Reverse lookup is built here but not kept
        HashMap<Token, TokenCode> inverse =
            new HashMap<>(13);

        inverse.put(p1,  TokenCode.PRIMARY_1);
        inverse.put(p1,  TokenCode.PRIMARY_1);
        inverse.put(p2,  TokenCode.PRIMARY_2);
        inverse.put(p3,  TokenCode.PRIMARY_3);
        inverse.put(p4,  TokenCode.PRIMARY_4);
        inverse.put(p5,  TokenCode.PRIMARY_5);
        inverse.put(p6,  TokenCode.PRIMARY_6);
        inverse.put(p7,  TokenCode.PRIMARY_7);
        inverse.put(p8,  TokenCode.PRIMARY_8);
        inverse.put(p9,  TokenCode.PRIMARY_9);
        inverse.put(p10, TokenCode.PRIMARY_10);
        inverse.put(p11, TokenCode.PRIMARY_11);
        inverse.put(p12, TokenCode.PRIMARY_12);

        inverse.put(s1,  TokenCode.SECONDARY_1);
        inverse.put(s2, TokenCode.SECONDARY_2);
        inverse.put(s4, TokenCode.SECONDARY_4);
        inverse.put(s3, TokenCode.SECONDARY_3);
    }
}
