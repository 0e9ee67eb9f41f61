package com.zennerix.component.jwt.util;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.zennerix.component.jwt.bo.JwtTokenBO;

/**
 * Stand-in for the maker's JWT tool, which no registry serves.
 */
public class JwtUtil {

    private JwtUtil() {
    }

    /**
     * Verifies the HS256 signature only: the caller checks the expiry itself. A token that cannot
     * be read or verified gives a JwtTokenBO with no claims.
     */
    public static JwtTokenBO parseToken(String token, String secret) {
        try {
            DecodedJWT jwt = JWT.decode(token);
            Algorithm.HMAC256(secret).verify(jwt);
            return new JwtTokenBO(jwt);
        } catch (JWTVerificationException e) {
            return new JwtTokenBO(null);
        }
    }
}
