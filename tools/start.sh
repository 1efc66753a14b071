#!/usr/bin/env bash
# Starts the app: the stub server, then MainActivity under Robolectric (the host here), which prints
# the first screen's texts and saves a screenshot to target/start-screenshot.png.
exec bash "$(dirname "$0")/test.sh" -q -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false
