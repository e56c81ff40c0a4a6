/*
 * Singleton factory function that returns a new IInkParser on every call.
 */
package com.solritec.smartnote.fragment

import com.solritec.smartnote.iink.IInkParser

internal object IInkParserFactory : () -> IInkParser {
  override fun invoke(): IInkParser {
    return IInkParser()
  }
}
