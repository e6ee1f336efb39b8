/*
 * Builds a REFER request that asks the far end of call callId to transfer to the number in
 * payload, and queues it on the provider's retransmission thread in its REFER state. It does
 * nothing unless the provider exists, the registry holds the call and that session has a stored
 * invite, from which the Call-ID and Max-Forwards lines are copied. It marks the session
 * referPending, replaces its branch tag and raises the shared CallSession.idSuffix for the CSeq.
 * When the config's byteSaver is positive, it appends RTP option flags taken from
 * SIPProvider.getConfig().
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.InCallRetransmissionThread;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.session.SessionRegistry;
import com.elvalio.itelmobiledialer.signalling.session.CallSession;
import com.elvalio.itelmobiledialer.util.ByteArray;

/**
 * Sends a SIP REFER request transferring the call to another number.
 */
final class ReferCallRunnable implements Runnable {
    final DialerService service;
    final String callId;
    final String payload;

    ReferCallRunnable(DialerService service, String callId, String payload) {
        this.service = service;
        this.callId = callId;
        this.payload = payload;
    }

    @Override
    public final void run() {
        if (DialerService.sipProvider != null) {
            SIPProvider provider = DialerService.sipProvider;
            String str = callId;
            // The transfer number is wrapped once, and its text is used in both the request line
            // and Refer-To.
            ByteArray transferNumber = new ByteArray(payload);
            if (!SessionRegistry.getInstance(provider).contains(str)) {
                return;
            }
            CallSession session = SessionRegistry.getInstance(provider).find(str);
            if (session.invite == null) {
                return;
            }
            // referPending is set before the check below, so that check always passes and the
            // branch is made anew for every REFER.
            session.referPending = true;
            String transferNumRef = transferNumber.toString();
            ByteArray packet = new ByteArray(2000);
            ByteArray value = new ByteArray(150);
            packet.reset();
            packet.append("REFER sip:");
            packet.append(transferNumRef);
            packet.append('@');
            SIPProvider.appendDomain(packet);
            packet.append(" SIP/2.0\r\n");
            packet.append("Via: SIP/2.0/UDP ");
            packet.append(provider.localAddress);
            packet.append(':');
            packet.append(provider.localPort);
            packet.append(";rport;branch=");
            if (session.referPending) {
                // The fixed prefix plus random text replaces this session's earlier tag and serves
                // as the Via branch.
                session.tag.copy("z9hG4bK4509".getBytes());
                SIPProvider.appendRandom(session.tag);
            }
            packet.append(session.tag).append("\r\n");
            packet.append("From: <sip:");
            packet.append(provider.userName);
            packet.append("@");
            SIPProvider.appendDomain(packet);
            packet.append(">");
            packet.append(";tag=");
            // The From tag is the provider's localTag, while the To tag below comes from the
            // session's fromHeader.
            packet.append(provider.localTag);
            packet.append("\r\n");
            packet.append("To: <sip:");
            packet.append(session.buffer);
            packet.append("@");
            SIPProvider.appendDomain(packet);
            packet.append(">;tag=");
            packet.append(session.fromHeader);
            value.reset();
            packet.append("\r\n");
            // The Call-ID line is copied from the stored invite, at most 150 bytes. If that leaves
            // value empty, the "Call-Id:" spelling is tried, and if neither is found, only the
            // line break is appended.
            session.invite.getStrUptoSlashR(new ByteArray("Call-ID:"), value, 150);
            if (value.isEmpty()) {
                session.invite.getStrUptoSlashR(new ByteArray("Call-Id:"), value, 150);
            }
            packet.append(value).append("\r\n");
            value.reset();
            packet.append("Refer-To: <sip:");
            packet.append(transferNumRef);
            packet.append('@');
            SIPProvider.appendDomain(packet);
            packet.append(">").append("\r\n");
            packet.append("Referred-By: <sip:");
            packet.append(provider.userName);
            packet.append('@');
            SIPProvider.appendDomain(packet);
            packet.append(">").append("\r\n");
            // The static counter is shared with MergeCallsRunnable, so CSeq numbers rise across
            // both request kinds and across all sessions.
            CallSession.idSuffix++;
            packet.append("CSeq: ");
            packet.append(CallSession.idSuffix);
            packet.append(" REFER\r\n");
            // Max-Forwards is copied from the invite when it is found and left out otherwise;
            // value was cleared beforehand so no Call-ID text carries over.
            session.invite.getStrUptoSlashR(new ByteArray("Max-Forwards:"), value, 150);
            if (!value.isEmpty()) {
                packet.append(value).append("\r\n");
            }
            value.reset();
            packet.append("X-iTelIMEI: ").append(provider.imei).append("\r\n");
            packet.append("Contact: ");
            packet.append(provider.displayName);
            packet.append(" <sip:");
            packet.append(provider.userName);
            packet.append('@');
            packet.append(provider.localAddress);
            packet.append(':');
            packet.append(provider.localPort);
            packet.append(">\r\nExpires: 240\r\nUser-Agent: ").append(provider.userAgent)
                    .append("\r\nContent-Length: 0");
            packet.append("\r\nAllow: ACK, BYE, CANCEL, INFO, INVITE, NOTIFY, OPTIONS\r\nContent-Type: application/sdp\r\n\r\n");
            // The option flags follow one another with no separator and end in a single line
            // break; each appears only when its config value is set. RTP_DMY_BIG_FRM and
            // RTP_HDR_LEN carry their numbers, so a header length of 12 gives RTP_HDR_LEN:12.
            if (SIPProvider.getConfig().byteSaver > 0) {
                // The IMEI is added only when the config allows it and it is not empty.
                if (SIPProvider.getConfig().allowIMEISend && !provider.imei.isEmpty()) {
                    packet.append("IMEI=");
                    packet.append(provider.imei);
                }
                if (SIPProvider.getConfig().useTCPforRTP) {
                    packet.append("RTP_Prot:1");
                }
                if (SIPProvider.getConfig().randomOutgoingPacket) {
                    packet.append("RTP_Rand:1");
                }
                if (SIPProvider.getConfig().duplicateOutgoingPacket != 0) {
                    packet.append("RTP_Dup:1");
                }
                if (SIPProvider.getConfig().useXorRTP != 0) {
                    packet.append("RTP_XOR:1");
                }
                if (SIPProvider.getConfig().useOneByteSequence != 0) {
                    packet.append("RTP_ONE_BYTE_SEQ:1");
                }
                if (SIPProvider.getConfig().sendDummyBigFrame != 0) {
                    packet.append("RTP_DMY_BIG_FRM:");
                    packet.append(SIPProvider.getConfig().sendDummyBigFrame);
                }
                if (SIPProvider.getConfig().getRtpHeaderLength() > 0) {
                    packet.append("RTP_HDR_LEN:");
                    packet.append(SIPProvider.getConfig().getRtpHeaderLength());
                }
                if (SIPProvider.getConfig().enableSocialBypass == 1) {
                    packet.append("RTP_SOCIAL:1");
                }
                packet.append("\r\n");
            }
            // The packet is queued on the retransmission thread under callId rather than sent
            // directly.
            provider.retransmissionThread.startRetransmission(str, packet, InCallRetransmissionThread.State.REFER);
        }
    }
}
