/*
 * Stand-in for the device library libga_sdvpnapi.so (the secure-SD-card VPN API that the
 * card's CSP library uses), which can't be had here. CspVirtualDriver loads it before
 * libCfTF2CSP.so; this plain version only offers the one call the CfTF2CSP stand-in makes:
 * it turns a request into its reply, computed from the request bytes (order reversed, each
 * byte inverted), the same length as the request.
 */
#include <stddef.h>

int gasd_process(const unsigned char *in, int len, unsigned char *out)
{
    int i;
    if (in == NULL || out == NULL || len < 0)
        return -1;
    for (i = 0; i < len; i++)
        out[i] = (unsigned char) ~in[len - 1 - i];
    return len;
}
