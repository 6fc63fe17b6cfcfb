#!/usr/bin/env bash
# Stand-in for the LAN (run as root, after `mvn package`): a network namespace "tvnet" joined to this
# machine by a veth pair (this side 10.66.0.1/24, the namespace 10.66.0.2/24), so that the TV and the
# phone are other hosts whose UDP ports do not collide with the PC's. Writes target/hosts, mapping this
# machine's host name to 10.66.0.1 (the program reads it with -Djdk.net.hosts.file), then starts the
# TV stand-in in the namespace and the licence and web stand-ins here. Their output: target/*.log.
set -e
cd "$(dirname "$0")/.."
cp="target/classes"
if ! ip netns list | grep -qw tvnet; then
	ip netns add tvnet
	ip link add veth-pc type veth peer name veth-tv
	ip link set veth-tv netns tvnet
	ip addr add 10.66.0.1/24 brd + dev veth-pc
	ip link set veth-pc up
	ip netns exec tvnet ip addr add 10.66.0.2/24 brd + dev veth-tv
	ip netns exec tvnet ip link set veth-tv up
	ip netns exec tvnet ip link set lo up
fi
echo "10.66.0.1 $(hostname)" > target/hosts
pkill -f 'standin\.(Tv|LicenceFtp|Web)StandIn' && sleep 1 || true
ip netns exec tvnet java -cp "$cp" standin.TvStandIn "${TV_NAME:-SMART}" > target/tv.log 2>&1 &
java -cp "$cp" standin.LicenceFtpStandIn 21 > target/licence.log 2>&1 &
java -cp "$cp" standin.WebStandIn 8089 > target/web.log 2>&1 &
sleep 1
echo "LAN ready: TV ${TV_NAME:-SMART} at 10.66.0.2, licence FTP on 127.0.0.1:21, web on 127.0.0.1:8089"
