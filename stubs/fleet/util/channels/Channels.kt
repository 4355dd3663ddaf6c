// Stand-in for the host's fleet.util.channels package: a channel split into its sending and receiving ends.
package fleet.util.channels

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/** A new unlimited channel as (send end, receive end). */
fun <T> channels(capacity: Int = Channel.UNLIMITED): Pair<SendChannel<T>, ReceiveChannel<T>> {
  val channel = Channel<T>(capacity)
  return channel to channel
}
