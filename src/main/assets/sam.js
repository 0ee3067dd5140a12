// Answer of the subscriber sign-in gateway (loaded with callback=gSP_local_callback): only an
// answer that says the reader is a subscriber passes the check.
function gSP_local_callback(answer) {
    if (answer && answer.subscriber === true) {
        Android.PassSAMCheck();
    }
}
