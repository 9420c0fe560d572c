/*
 * Holds a fixed, lowercase list that is checked by name; Arrays.asList makes it fixed-size, so
 * adding or removing entries throws.
 */
package calrolin.ir.qamus.html;

import java.util.Arrays;
import java.util.List;

/**
 * Tag names that HtmlParser treats as blocks: each starts on a new line.
 */
class HtmlTags {
    static final List<String> BLOCK_TAGS = Arrays.asList("p", "div", "h1", "h2", "h3", "ul", "ol", "li");
}
