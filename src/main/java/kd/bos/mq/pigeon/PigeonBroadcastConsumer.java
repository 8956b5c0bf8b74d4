/*
 * Passes each broadcast message of a batch, in order, to BroadcastService, which decodes it and
 * invokes the named static method.
 */
package kd.bos.mq.pigeon;

import java.util.List;

import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.pigeon.core.data.PigeonBroadcastMessageDTO;

/**
 * The receiving end of PigeonBroadcast on every instance.
 */
public class PigeonBroadcastConsumer {

    public static void handleBatchRpcMessage(List<PigeonBroadcastMessageDTO> messageList) {
        for (PigeonBroadcastMessageDTO message : messageList) {
            BroadcastService.handleMessage(message.getMessage());
        }
    }
}
