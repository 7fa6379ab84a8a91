/*
 * Stand-in for the YouTube extractor library (NewPipe Extractor), which no registry serves: the
 * language and country handed to NewPipe.init, which the stand-in does not send.
 */
package org.schabi.newpipe.extractor.localization

class Localization(languageCode: String, countryCode: String)

class ContentCountry(countryCode: String)
