/*
 * Stand-in for the YouTube extractor library (NewPipe Extractor), which no registry serves: its
 * extraction failure and the "are you a robot" failure that Http.execute throws on a 429.
 */
package org.schabi.newpipe.extractor.exceptions

open class ExtractionException(message: String) : Exception(message)

class ReCaptchaException(message: String, url: String) : ExtractionException(message)
