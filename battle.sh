#!/usr/bin/env bash
# Runs KurtBot in Debian's Robocode: ./battle.sh [--gui] [robots] [rounds]
# robots: comma-separated opponents (default sample.Walls); rounds: default 10.
# JAVA_OPTS is passed to the JVM, e.g. JAVA_OPTS=-Dkurtbot.gp.gun=gp ./battle.sh
set -euo pipefail
cd "$(dirname "$0")"

gui=false
if [ "${1:-}" = "--gui" ]; then gui=true; shift; fi
robots=${1:-sample.Walls}
rounds=${2:-10}

# Build the robot when a source is newer than its classes.
if [ ! -f target/classes/dev/zenrorio/KurtBot.class ] \
        || [ -n "$(find src/main -newer target/classes/dev/zenrorio/KurtBot.class -type f)" ]; then
    mvn -B -q -DskipTests compile
fi

# Robocode's working folder: its config, the battle and the results. KurtBot's classes are the
# robot path; Debian's sample robots are added as a development path.
work=$PWD/target/robocode
mkdir -p "$work/config"
echo "robocode.options.development.path=/usr/share/games/robocode/robots" \
    > "$work/config/robocode.properties"
cat > "$work/kurtbot.battle" <<EOF
robocode.battleField.width=800
robocode.battleField.height=600
robocode.battle.numRounds=$rounds
robocode.battle.selectedRobots=dev.zenrorio.KurtBot*,$robots
EOF

java_args=(-Xmx512M ${JAVA_OPTS:-}
    --add-opens=java.base/sun.net.www.protocol.jar=ALL-UNNAMED
    -DWORKINGDIRECTORY="$work" -DROBOTPATH="$PWD/target/classes"
    -cp /usr/share/java/robocode.jar robocode.Robocode -battle "$work/kurtbot.battle")
if $gui; then
    exec java --add-opens=java.desktop/sun.awt=ALL-UNNAMED "${java_args[@]}"
fi
rm -f "$work/results.txt"
java "${java_args[@]}" -nodisplay -nosound -results "$work/results.txt"
cat "$work/results.txt"
