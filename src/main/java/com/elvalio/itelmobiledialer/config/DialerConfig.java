/*
 * Holds the build's fixed dialer variant, read by AboutActivity to pick which page its terms text
 * opens.
 */
package com.elvalio.itelmobiledialer.config;

import com.elvalio.itelmobiledialer.service.DialerService;

public final class DialerConfig {
    public static final DialerService.DialerVariant variant = DialerService.DialerVariant.SALAM;
}
