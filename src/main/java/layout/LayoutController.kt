/*
 * Holds the consumer that receives LayoutInfo values.
 */
package layout

import display.LayoutInfo
import java.util.function.Consumer

class LayoutController(val consumer: Consumer<LayoutInfo>)
