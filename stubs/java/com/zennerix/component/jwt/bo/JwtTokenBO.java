package com.zennerix.component.jwt.bo;

import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

/**
 * Stand-in for the maker's parsed JWT, which no registry serves. It has no claims when the token
 * could not be read or verified.
 */
public class JwtTokenBO {

    private final DecodedJWT jwt;

    public JwtTokenBO(DecodedJWT jwt) {
        this.jwt = jwt;
    }

    /**
     * The exp claim in epoch seconds, null when absent.
     */
    public Long getExpirationSeconds() {
        return jwt == null || jwt.getExpiresAt() == null ? null : jwt.getExpiresAt().getTime() / 1000L;
    }

    public String getBodyWithString(String key) {
        Claim claim = jwt == null ? null : jwt.getClaim(key);
        return claim == null || claim.isMissing() || claim.isNull() ? null : String.valueOf(claim.as(Object.class));
    }
}
